/*
 * Keeps the process running in the background by two means started together: a 1x1 overlay window
 * and a broadcast receiver registered on the application context. When the screen turns off, the
 * receiver logs, takes a partial wake lock and opens OnePixelActivity; network and Wi-Fi
 * broadcasts are only logged, and only while the screen is off. start() and stop() are paired
 * through the two stored fields, so repeated start calls add neither a second window nor a second
 * receiver. Both calls return at once when RomUtil reports a Samsung device.
 */
package com.garbenor.waiqing;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.tools.RomUtil;

/**
 * 保活
 */
public class KeepAliveManager {

    /**
     * Created eagerly when the class loads; every caller shares this instance and its two fields.
     */
    private static KeepAliveManager instance = new KeepAliveManager();
    private OnePixelReceiver mOnePixelReceiver;
    private View mOnePixelPhoneView;

    /**
     * Same string as the platform's connectivity-change broadcast action.
     */
    private final static String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    public static KeepAliveManager getInstance() {
        return instance;
    }

    public void start() {
        if (RomUtil.isSamsung()) {
            return;
        }
        addPhoneWindow();
        // Checked separately from the window, so a failed addView is retried on the next start
        // while the receiver is registered only once.
        if (mOnePixelReceiver == null) {// 动态注册广播接收器
            mOnePixelReceiver = new OnePixelReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            filter.addAction(ACTION_CONNECTIVITY_CHANGE);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Registered on the application context, so it stays active until stop() unregisters
            // this same instance.
            XApplication.getApplication().registerReceiver(mOnePixelReceiver, filter);
        }
    }

    public void stop() {
        if (RomUtil.isSamsung()) {
            return;
        }
        // The null checks let stop run when start never ran or addView failed.
        if (mOnePixelPhoneView != null) {
            ((WindowManager) XApplication.getApplication().getSystemService(Context.WINDOW_SERVICE)).removeView(
                    mOnePixelPhoneView);
            mOnePixelPhoneView = null;
        }

        if (mOnePixelReceiver != null) {
            XApplication.getApplication().unregisterReceiver(mOnePixelReceiver);
            mOnePixelReceiver = null;
        }
    }

    protected static class OnePixelReceiver extends BroadcastReceiver {

        /**
         * Static so wakelockRelease can reach the lock without a receiver instance; it is shared
         * by all receivers.
         */
        static WakeLock mWakeLock;

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            	FileLogger.getInstance("locate").log("screen_off");
            	// The lock is taken before the activity launch and stays held until
            	// wakelockRelease is called.
            	wakelockAcquire(context);
            	launchOnePixelActivity(context);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            	FileLogger.getInstance("locate").log("screen_on");
            } else if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (!pm.isScreenOn()) {
                	FileLogger.getInstance("locate").log("rssi_changed");
                }
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (!pm.isScreenOn()) {
                	FileLogger.getInstance("locate").log("wifi_state_changed");
                }
            } else if (intent.getAction().equals(ACTION_CONNECTIVITY_CHANGE)) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // 网络状态变化，息屏时记录
                if (!pm.isScreenOn()) {
                	FileLogger.getInstance("locate").log("connectivity_change");
                }
            }
        }

        public static void launchOnePixelActivity(Context context) {
        	FileLogger.getInstance("locate").log("launchOnePixelActivity");
            Intent intent = new Intent(context, OnePixelActivity.class);
            // Starting an activity from a non-activity context such as a receiver's needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                // The keyguard is disabled and a partial wake lock held only around startActivity,
                // and both are restored right after.
                KeyguardLock kl = km.newKeyguardLock("unLock");
                kl.disableKeyguard();
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bright");
                wl.acquire();
                context.startActivity(intent);
                wl.release();
                kl.reenableKeyguard();
            } catch (Exception e) {
                e.printStackTrace();
                context.startActivity(intent);
            }
        }

        public static void wakelockAcquire(Context context) {
            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Each call makes a new lock object and stores it here; acquire() without a
                // timeout keeps it held until released.
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alarm_lock");
                mWakeLock.acquire();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public static void wakelockRelease() {
        	// Does nothing when no lock is stored, so repeated calls are harmless.
        	if(mWakeLock != null){
                mWakeLock.release();
                mWakeLock = null;
        	}
        }

    }

    void addPhoneWindow() {
        if (mOnePixelPhoneView == null) {
            WindowManager localWindowManager = (WindowManager) XApplication.getApplication()
                    .getSystemService(Context.WINDOW_SERVICE);
            // 1像素悬浮窗，放在左上角
            View localView = new View(XApplication.getApplication());
            localView.setBackgroundColor(0x22999999);
            WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
            localLayoutParams.height = 1;
            localLayoutParams.width = 1;
            localLayoutParams.format = 1;
            localLayoutParams.flags = 8;
            localLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            // Adding a TYPE_PHONE overlay can throw when the overlay permission is not granted,
            // which the catch below absorbs.
            localLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            try {
                localWindowManager.addView(localView, localLayoutParams);
                // Stored only after addView succeeds, so stop() never removes a view that was not
                // added.
                mOnePixelPhoneView = localView;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
