package com.garbenor.waiqing.locate.sm;

import android.os.Looper;

import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.locate.BDLocationManager;
import com.garbenor.waiqing.locate.LocateInfo;
import com.garbenor.waiqing.locate.LocateServiceListener;
import com.garbenor.waiqing.locate.TXLocationManager;

// 高精度状态
public class HighAccuracyState extends XBState {
    public HighAccuracyState(XBStateMachine machine, String name) {
        super(machine, name);
    }

    @Override
    public void enter(LocateInfo locateInfo) {
        super.enter(locateInfo);
        FileLogger.getInstance("locate").log("[az] HighAccuracyState onEnter isMainThread = "+(Thread.currentThread()==Looper.getMainLooper().getThread()));
        checkRequestLocation();
    }

    private void checkRequestLocation() {
        // Requests only when the last locate is at least one repeat interval old. Otherwise it
        // waits the remainder: interval 300000 and diff 120000 start in 180000 ms.
        if (mSm.getLocateService().getLastLocateTimeDiff() >= mSm.getLocateService().getHighAccuracyRepeatInterval()) {
            FileLogger.getInstance("locate").log("[az] HighAccuracyState, requestLocaiton rightNow");
            if(mSm.getLocateService().gpsTime()) {
                mSm.getLocateService().requestLocaitonUpdatesOnlyGps(10000L,5.0F);
            }else {
                mSm.getLocateService().requestLocaitonUpdates(1,
                        10 * 1000L, 5.0F);
            }
            // Stops 2 s before min(60 s, repeat): a 300 s repeat gives 58000 ms, a 30 s repeat
            // gives 28000 ms. TXLocationManager and BDLocationManager listeners get the same
            // delay.
            long timedelay = Math.min(60 * 1000L, mSm.getLocateService().getHighAccuracyRepeatInterval()) - 2000;

            mSm.getLocateService().scheduleStateMachineActionStop(timedelay);
            for(LocateServiceListener l:XApplication.getManagers(LocateServiceListener.class)) {
                if(l instanceof TXLocationManager || l instanceof BDLocationManager) {
                    l.onLocateStarted(mSm.getLocateService(),timedelay);
                }
            }
        }else {
            FileLogger.getInstance("locate").log("[az] HighAccuracyState , requestLocaiton delay:"+(mSm.getLocateService().getHighAccuracyRepeatInterval()-mSm.getLocateService().getLastLocateTimeDiff()));
            scheduleStateMachineActionStart(mSm.getLocateService().getHighAccuracyRepeatInterval() - mSm.getLocateService().getLastLocateTimeDiff());
        }
    }

    @Override
    public void active(LocateInfo locateInfo) {
        super.active(locateInfo);
        FileLogger.getInstance("locate").log("HighAccuracyState active");
        checkRequestLocation();
    }

    @Override
    public void exit() {
        FileLogger.getInstance("locate").log("[az] HighAccuracyState onExit isMainThread = "+(Thread.currentThread()==Looper.getMainLooper().getThread()));
        // Updates are removed before the transition, and the next start is scheduled a full repeat
        // interval out.
        mSm.getLocateService().removeLocationUpdates();

        mSm.transitionTo("highAccuracy");
        scheduleStateMachineActionStart(mSm.getLocateService().getHighAccuracyRepeatInterval());
        super.exit();
    }

    private void scheduleStateMachineActionStart(long delayMillis) {
        mSm.getLocateService().cancelStateMachineActionStop();
        mSm.getLocateService().scheduleStateMachineActionStart(delayMillis);
    }
}
