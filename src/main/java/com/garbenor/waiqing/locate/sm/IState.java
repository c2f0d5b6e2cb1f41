package com.garbenor.waiqing.locate.sm;

import com.garbenor.waiqing.locate.LocateInfo;

/**
 * enter sets a state up, active reapplies it, exit tears down.
 */
public interface IState {
    String getName();
    void active(LocateInfo info);
    void enter(LocateInfo info);
    void exit();
}
