/*
 * Tracks the battery level from ACTION_BATTERY_CHANGED in a static field. Watching starts on user
 * init and on every getCurrentBatteryLevel call, and stops on user release. Because the broadcast
 * is sticky, registerReceiver returns the last battery intent at once. When that intent shows a
 * level above zero, the receiver is unregistered immediately, so the value is refreshed on each
 * query rather than followed continuously.
 */
package com.garbenor.waiqing.locate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garbenor.core.XApplication;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class BatteryManager implements UserInitialListener, UserReleaseListener {

    private static class BatteryChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Stores the raw "level" extra, or 0 when the extra is missing.
                mCurrentBatteryLevel = intent.getIntExtra(
                        "level", 0);
            }
        }
    }

    private static BatteryManager sInstance = new BatteryManager();

    public static BatteryManager getInstance() {
        return sInstance;
    }

    /**
     * This field is static so the static receiver class can write it. A value of 0 means no level
     * has been read yet.
     */
    private static int mCurrentBatteryLevel;
    /**
     * Makes repeated start and stop calls register and unregister the receiver at most once each.
     */
    private AtomicBoolean mRegistered = new AtomicBoolean();
    private BatteryChangeReceiver mReceiver;

    @Override
    public void onUserInitial(String account, boolean isInitValid) {
        startWatch();
    }

    @Override
    public void onUserRelease(String account) {
        stopWatch();
    }

    protected void startWatch() {
        // getAndSet(true) lets only the first of several concurrent callers register the receiver.
        if (!mRegistered.getAndSet(true)) {
            IntentFilter filter = new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED);
            mReceiver = new BatteryChangeReceiver();
            Intent intent = XApplication.getApplication().registerReceiver(mReceiver, filter);
            if (intent != null) {
                mCurrentBatteryLevel = intent.getIntExtra(
                        "level", 0);
                // Stops watching once a positive level is known. If the level is 0 or missing, the
                // receiver stays registered and waits for a real update.
                if (mCurrentBatteryLevel > 0) {
                    stopWatch();
                }
            }
        }
    }

    protected void stopWatch() {
        // getAndSet(false) ensures unregisterReceiver is called only when a registration exists.
        if (mRegistered.getAndSet(false)) {
            XApplication.getApplication().unregisterReceiver(mReceiver);
        }
    }

    public static int getCurrentBatteryLevel() {
        BatteryManager batteryManager = getInstance();
        // Each call re-registers, reads the sticky intent and usually unregisters again. It
        // returns 0 if no level has been seen.
        batteryManager.startWatch();
        return mCurrentBatteryLevel;
    }
    
}
