package com.garbenor.waiqing.locate.sm;

import com.garbenor.waiqing.locate.LocateInfo;

// 记录基本信息
public class XBState implements IState {
    /**
     * Set once in the constructor. Subclasses reach the locate service through mSm.
     */
    protected XBStateMachine mSm;
    protected String mName;

    public XBState(XBStateMachine stateMachine, String name) {
        mSm = stateMachine;
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * No-op defaults, so subclasses may call super at any point.
     */
    @Override
    public void active(LocateInfo locateInfo) {
    }

    @Override
    public void enter(LocateInfo locateInfo) {
        onEnter();
    }

    @Override
    public void exit() {
        onExit();
    }

    /**
     * Hooks of the timed states (balanced, dumb, passive): run on enter and exit, and when the
     * service's state timeout fires or the machine is halted.
     */
    public void onEnter() {
    }

    public void onExit() {
    }

    public void onTimeout() {
    }

    public void onHalt() {
    }
}
