/*
 * Location state that keeps the CPU awake and asks the locate service for updates for up to thirty
 * seconds, then hands over to the "dumb" state. onEnter takes a wake lock, starts updates and arms
 * the timeout; onExit undoes all three; a timeout or halt moves the machine to "dumb".
 */
package com.garbenor.waiqing.locate.sm;

import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import com.garbenor.core.XApplication;

public class BalancedAccuracyState extends XBState {

    private PowerManager.WakeLock mWakeLock;

    public BalancedAccuracyState(XBStateMachine fsm
            , String name) {
        super(fsm, name);
        // The wake lock is made only when the machine and its locate service exist; otherwise
        // acquiring and releasing do nothing.
        if(fsm!=null&&fsm.getLocateService()!=null)
            initWakeLock(fsm.getLocateService().getApplicationContext());
    }
    
    private void initWakeLock(Context context){
        if (mWakeLock == null) {
            PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getName());
            // With reference counting off, one release frees the lock however many times it was
            // acquired.
            mWakeLock.setReferenceCounted(false);
        }
    }
    
    private void accquireWakeLock(){
        if(mWakeLock != null){
            // The lock drops itself after 30000 ms, matching the state timeout below, so it cannot
            // outlive a missed exit.
            mWakeLock.acquire(30000L);
        }
    }
    
    protected void releaseWakeLock(){
        // isHeld guards against releasing a lock that has already expired by its timeout.
        if(mWakeLock!=null&&mWakeLock.isHeld()){
            mWakeLock.release();
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        accquireWakeLock();
        XApplication.getLogger().warning("onEnter isMainThread = "+(Thread.currentThread()==Looper.getMainLooper().getThread()));
        mSm.getLocateService().requestLocaitonUpdates(2, 10000, 0);
        // Timeout of 30 s; onTimeout then moves to "dumb".
        mSm.getLocateService().scheduleStateMachineTimeout(30*1000);
    }

    @Override
    public void onExit() {
        XApplication.getLogger().warning("onExit isMainThread = "+(Thread.currentThread()==Looper.getMainLooper().getThread()));
        mSm.getLocateService().removeLocationUpdates();
        mSm.getLocateService().cancelStateMachineTimeout();
        // Updates and the timeout are stopped before the lock is released, so no pending callback
        // runs after the CPU may sleep.
        releaseWakeLock();
        super.onExit();
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        mSm.transitionTo("dumb");
    }

    @Override
    public void onHalt() {
        super.onHalt();
        mSm.transitionTo("dumb");
    }
    
}
