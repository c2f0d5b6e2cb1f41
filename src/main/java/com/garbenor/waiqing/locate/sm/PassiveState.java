/*
 * Passive location state: requests updates from the locate service, waits 180 s and then asks to
 * move to "passive" again, stopping updates and the timeout on exit.
 */
package com.garbenor.waiqing.locate.sm;

public class PassiveState extends XBState {

    public PassiveState(XBStateMachine fsm, String name) {
        super(fsm, name);
    }

    @Override
    public void onEnter() {
        super.onEnter();
        mSm.getLocateService().requestLocaitonUpdates(3, 0, 0);
        // Timeout of 180 s before the state re-requests itself.
        mSm.getLocateService().scheduleStateMachineTimeout(180*1000);
    }

    @Override
    public void onExit() {
        mSm.getLocateService().removeLocationUpdates();
        mSm.getLocateService().cancelStateMachineTimeout();
        super.onExit();
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        // The target is this state's own name, so the machine keeps cycling passive until another
        // state is chosen elsewhere.
        mSm.transitionTo("passive");
    }

    
}
