/*
 * Selection strategy 2 reads the last best location from LocateDB. It asks ChooseBestLocationUtil
 * for the candidate nearest that location, or for the best of the first batch when none exists,
 * then logs the branch and saves the result. Every chosen point may update the baseline. The GPS
 * window is 10 * 1000 = 10000, and the strategy does not wait for GPS.
 */
package com.garbenor.waiqing.locate.strategy.impl;

import com.garbenor.waiqing.locate.ChooseBestLocationUtil;
import com.garbenor.waiqing.locate.LocateDB;
import com.garbenor.waiqing.locate.LocateLogger;
import com.garbenor.waiqing.locate.LocateService;
import com.garbenor.waiqing.locate.strategy.ILocateSelectStrategy;

import java.util.List;

/**
 * strategy＝2：取离上次最优点最近的候选；选点规则由 ChooseBestLocationUtil 提供。
 */
public final class NearestStrategy implements ILocateSelectStrategy {

    @Override
    public int id() {
        return 2;
    }

    @Override
    public void choose(List<LocateService.LocationInfo> candidates, LocateService.LocationManagerListenerImpl ctx) {
        if (candidates == null || candidates.isEmpty()) {
            return;
        }
        // 有上次最优点则离它最近择优；没有则从首批候选中择优
        LocateService.LocationInfo lastBest = LocateDB.findLastBestLocation();
        LocateService.LocationInfo chosen;
        String branch;
        if (lastBest == null) {
            chosen = ChooseBestLocationUtil.chooseBestFromFirstX(candidates);
            branch = "无基准建首基准(chooseBestFromFirstX)";
        } else {
            chosen = ChooseBestLocationUtil.chooseBestFromIn(candidates, lastBest);
            branch = "离上次最近(chooseBestFromIn)";
        }
        // 留痕：分支 + 选中点精度与类型
        LocateLogger.log("[RM195] NearestStrategy 分支=" + branch
                + " 选中 acc=" + (chosen == null ? "null" : chosen.getAccuracy())
                + " locationType=" + (chosen == null ? "null" : chosen.getLocationType()));
        // This uses the two-argument saveChosenLocation, so unlike strategies 3 and 4 no reason
        // label is attached. chosen is passed even when null.
        ctx.saveChosenLocation(candidates, chosen);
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
