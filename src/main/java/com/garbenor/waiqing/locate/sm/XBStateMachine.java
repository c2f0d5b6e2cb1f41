/*
 * Runs one location-tracking state at a time for a LocateService. transitionTo only records a
 * pending destination state, and states are cached per id. start enters a pending destination, or
 * otherwise calls active on the current state. stop exits the current state and clears it. start,
 * stop and timeout do nothing until init sets mIsON, and cleanup clears it again. The call order
 * is make (which calls init), then start, and any transition takes effect only at the next start.
 */
package com.garbenor.waiqing.locate.sm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.locate.LocateInfo;
import com.garbenor.waiqing.locate.LocateService;

import java.util.HashMap;

/**
 * 定位状态机：管理各定位状态之间的切换
 */
public class XBStateMachine {
    public static final String STATE_CONTINUE = "continuemode";
	public static final String STATE_HIGH_ACCURACY = "highAccuracy";
    public static final String STATE_OREO_SCREENOFF  = "oreoscreenoff";

    private LocateService mLocateService;
	private IState mCurrentState;
	private String mInitialStateId;
	private HashMap<String, IState> mMapStateIds;
    private ScreenBroadcastReceiver mScreenBroadcastReceiver;
	private boolean mIsON;
	private IState mDestState;

    /**
     * The map must exist before transitionTo, which caches into it. The initial state only becomes
     * the pending destination here, so nothing is entered until start runs.
     */
    protected XBStateMachine(LocateService ls, String initialStateId){
        mInitialStateId = initialStateId;
        mMapStateIds = new HashMap<>();
        mLocateService = ls;
        transitionTo(mInitialStateId);
        // 如果是8.0以上的锁屏模式
        if (isScreenOreo() && LocateService.mode == 2) {
            // Registration needs both isScreenOreo() and mode 2. cleanup unregisters the receiver
            // whenever this field is non-null.
            mScreenBroadcastReceiver = new ScreenBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            XApplication.getApplication().registerReceiver(mScreenBroadcastReceiver, filter);
        }
    }

    protected XBStateMachine(LocateService ls){
        this(ls, STATE_HIGH_ACCURACY);
    }

    /**
     * A null or empty id falls back to STATE_HIGH_ACCURACY through the one-argument constructor.
     * init runs before returning so that the first start can enter the initial state.
     */
    public static XBStateMachine make(LocateService ls, String initialStateId) {
        XBStateMachine sm;
        if(TextUtils.isEmpty(initialStateId)) {
            sm = new XBStateMachine(ls);
        }else {
            sm = new XBStateMachine(ls, initialStateId);
        }
        sm.init();
        return sm;
    }

    public void init(){
        mIsON = true;
    }

    /**
     * stop runs before the flag is cleared because stop does nothing once mIsON is false.
     */
    public void cleanup(){
        stop();
        mIsON = false;
        if (mScreenBroadcastReceiver != null) {
            XApplication.getApplication().unregisterReceiver(mScreenBroadcastReceiver);
            mScreenBroadcastReceiver = null;
        }
    }

    public void start(LocateInfo li) {
        // A pending destination wins: it becomes current and gets enter(li). With none pending,
        // only active(li) is called on the current state, if there is one. timeout and the screen
        // receiver call stop first, because the old current state is replaced here without exit.
        if (mIsON && mDestState != null) {
            FileLogger.getInstance("locate").log("[az] - start");
            mCurrentState = mDestState;
            mDestState = null;
            mCurrentState.enter(li);
        }else if(mIsON) {
            if (mCurrentState != null) {
                mCurrentState.active(li);
            }
        } else {
            FileLogger.getInstance("locate").log("start mIsON:%s", mIsON);
        }
    }

    public void stop() {
        if (mIsON && mCurrentState != null) {
            FileLogger.getInstance("locate").log("[az] - stop");
            mCurrentState.exit();
            mCurrentState = null;
        }
    }

    /**
     * Each call builds a new instance. An id that matches none of the constants also gets a
     * HighAccuracyState, which transitionTo then caches under that unknown id.
     */
    protected IState getStateById(String stateId) {
        if(TextUtils.equals(stateId, STATE_HIGH_ACCURACY)) {
            return new HighAccuracyState(this, STATE_HIGH_ACCURACY);
        } else if (STATE_OREO_SCREENOFF.equals(stateId)) {
            // 锁屏状态方案 8.0
            return new OreoScreenOffState(this, STATE_OREO_SCREENOFF);
        } else if (STATE_CONTINUE.equals(stateId)) {
            // 持续定位方案
            return new ContinueAccuracyState(this, STATE_CONTINUE);
        } else {
            return new HighAccuracyState(this, STATE_HIGH_ACCURACY);
        }
    }

    /**
     * The service's state timeout fired: the current state chooses the next one, which is then
     * entered.
     */
    public void timeout() {
        if (mIsON && mCurrentState instanceof XBState) {
            ((XBState) mCurrentState).onTimeout();
            // A non-null destination after onTimeout means a change was requested. The old state
            // is exited, and start enters the new one with the service's current LocateInfo.
            if (mDestState != null) {
                stop();
                start(mLocateService.getLocateInfo());
            }
        }
    }

    LocateService getLocateService(){
        return mLocateService;
    }
    
    void transitionTo(String stateId){
        // States are built once per id and reused. Only the pending destination changes here; the
        // current state keeps running until start.
        IState dstState = mMapStateIds.get(stateId);
        if(dstState == null){
            dstState = getStateById(stateId);
            mMapStateIds.put(stateId, dstState);
        }
        mDestState = dstState;
    }

    // 锁屏监听当前关闭，始终返回false
    private static boolean isScreenOreo() {
        return false;
    }

    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            FileLogger.getInstance("locate").log("accept broadcast:screen changed");
            // Only mode 1 reacts. Screen off swaps in the screen-off state and screen on returns
            // to high accuracy, each through stop, transitionTo and start, and then the listener
            // re-picks the best location.
            if (i.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                FileLogger.getInstance("locate").log("accept broadcast:screen off");
                if (LocateService.mode == 1) {
                    stop();
                    transitionTo(STATE_OREO_SCREENOFF);
                    start(getLocateService().getLocateInfo());
                    mLocateService.mLocationManagerListener.checkAndChooseBestLocationInfo();
                }
            } else if (i.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                FileLogger.getInstance("locate").log("accept broadcast:screen on");
                if (LocateService.mode == 1) {
                    stop();
                    transitionTo(STATE_HIGH_ACCURACY);
                    start(getLocateService().getLocateInfo());
                    mLocateService.mLocationManagerListener.checkAndChooseBestLocationInfo();
                }
            }
        }
    }
}
