/*
 * Idle state that asks for nothing and waits out a computed delay, then picks high or balanced
 * accuracy according to the locate service.
 */
package com.garbenor.waiqing.locate.sm;

/**
 * 空闲状态，此状态下不做任何事，等待超时后切换定位状态
 *
 */
public class DumbState extends XBState {

    public DumbState(XBStateMachine fsm, String name) {
        super(fsm, name);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        
        //calculate the elapsed time for next locating
        long totalElapsed = mSm.getLocateService().getHighAccuracyRepeatInterval();
        // The 30 s the balanced state spends locating is taken off the repeat interval and the
        // remainder halved: an interval of 90000 ms gives (90000 - 30000) / 2 = 30000 ms; any
        // interval under 30000 ms gives a negative delay.
        long elapsed = (totalElapsed - 30*1000)/2;
        //schedule next timeout
        mSm.getLocateService().scheduleStateMachineTimeout(elapsed);
    }
    

    @Override
    public void onExit() {
        mSm.getLocateService().cancelStateMachineTimeout();
        super.onExit();
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        // The service decides per timeout which locating state follows.
        if(mSm.getLocateService().needHighAccuracyNow()){
            mSm.transitionTo("highAccuracy");
        }else{
            mSm.transitionTo("balancedAccuracy");
        }
    }
    
    

}
