/*
 * Strategy with id STRATEGY_CURRENT: it passes the whole candidate list to the listener's
 * selectByCurrentLogic and lets every chosen point update the baseline. Its GPS window is 10 *
 * 1000 = 10000, and it does not wait for GPS before stopping.
 */
package com.garbenor.waiqing.locate.strategy.impl;

import com.garbenor.waiqing.locate.LocateLogger;
import com.garbenor.waiqing.locate.LocateService;
import com.garbenor.waiqing.locate.strategy.ILocateSelectStrategy;
import com.garbenor.waiqing.locate.strategy.LocateStrategySupport;

import java.util.List;

/**
 * strategy＝1：choose 直接交给 selectByCurrentLogic（原 checkAndChooseBestLocationInfo 的选点逻辑）。
 */
public final class CurrentStrategy implements ILocateSelectStrategy {

    @Override
    public int id() {
        return LocateStrategySupport.STRATEGY_CURRENT;
    }

    @Override
    public void choose(List<LocateService.LocationInfo> candidates, LocateService.LocationManagerListenerImpl ctx) {
        // 回落现状的留痕
        LocateLogger.log("[RM195] CurrentStrategy 分支=回落现状(原checkAndChooseBestLocationInfo)"
                + " candidates=" + (candidates == null ? 0 : candidates.size()));
        // Unlike the other strategies, this one does not screen out null or empty lists. They go
        // straight to selectByCurrentLogic, and the log above counts null as 0.
        ctx.selectByCurrentLogic(candidates);
    }

    @Override
    public boolean allowBaselineUpdate(LocateService.LocationInfo chosen) {
        return true;
    }

    @Override
    public long gpsWindowMs() {
        return 10 * 1000;
    }

    @Override
    public boolean waitGpsBeforeStop() {
        return false;
    }

}
