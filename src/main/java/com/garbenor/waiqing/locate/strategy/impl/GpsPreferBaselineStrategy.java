/*
 * Selection strategy 4 takes the GPS-typed candidate with the smallest accuracy. If there is none,
 * it takes the candidate nearest the last best location stored in LocateDB, or the best of the
 * first batch when none is stored. The result and a branch label go to the listener's
 * saveChosenLocation. Only GPS-typed points may update the baseline. The GPS window is 20 * 1000 =
 * 20000, and the strategy waits for GPS before stopping.
 */
package com.garbenor.waiqing.locate.strategy.impl;

import com.garbenor.waiqing.locate.ChooseBestLocationUtil;
import com.garbenor.waiqing.locate.LocateDB;
import com.garbenor.waiqing.locate.LocateLogger;
import com.garbenor.waiqing.locate.LocateService;
import com.garbenor.waiqing.locate.strategy.ILocateSelectStrategy;
import com.garbenor.waiqing.locate.strategy.LocateStrategySupport;

import java.util.List;

/**
 * strategy＝4：优先取 GPS 桶中精度最小的点，否则取离上次最近的点；
 * allowBaselineUpdate 只允许 GPS 点进基准。
 */
public final class GpsPreferBaselineStrategy implements ILocateSelectStrategy {

    @Override
    public int id() {
        return 4;
    }

    @Override
    public void choose(List<LocateService.LocationInfo> candidates, LocateService.LocationManagerListenerImpl ctx) {
        // Null or empty input returns without logging or saving anything.
        if (candidates == null || candidates.isEmpty()) {
            return;
        }
        List<LocateService.LocationInfo> gps = LocateStrategySupport.filterGps(candidates);
        LocateService.LocationInfo chosen;
        String branch;
        if (!gps.isEmpty()) {
            chosen = LocateStrategySupport.minAccuracy(gps);
            // minAccuracy can yield null even when the GPS bucket is non-empty, so the
            // nearest-point fallback covers both that case and an empty bucket.
            if (chosen != null) {
                branch = "GPS桶取acc最小";
            } else {
                // GPS 桶内没有可用精度 → 回落「离上次最近」
                chosen = chooseNearest(candidates);
                branch = "GPS桶全无效精度回落离上次最近";
            }
        } else {
            // 无 GPS 点 → 取离上次最近
            chosen = chooseNearest(candidates);
            branch = "GPS桶空离上次最近";
        }
        // 分支留痕：分支 + GPS 桶大小 + 选中点精度与类型
        LocateLogger.log("[RM195] GpsPreferBaselineStrategy 分支=" + branch
                + " gps=" + gps.size()
                + " 选中 acc=" + (chosen == null ? "null" : chosen.getAccuracy())
                + " locationType=" + (chosen == null ? "null" : chosen.getLocationType()));
        // The branch label is appended to the reason text, so the saved record shows which path
        // picked the point. chosen is passed as is, even when null.
        ctx.saveChosenLocation(candidates, chosen, "GPS优先停留-" + branch);
    }

    /** 离上次最近（无上次＝从首批候选中择优） */
    private LocateService.LocationInfo chooseNearest(List<LocateService.LocationInfo> candidates) {
        LocateService.LocationInfo lastBest = LocateDB.findLastBestLocation();
        return lastBest == null ? ChooseBestLocationUtil.chooseBestFromFirstX(candidates)
                : ChooseBestLocationUtil.chooseBestFromIn(candidates, lastBest);
    }

    /**
     * A null chosen point returns false, as does any non-GPS type.
     */
    @Override
    public boolean allowBaselineUpdate(LocateService.LocationInfo chosen) {
        // 仅 GPS 点才进基准
        return chosen != null && LocateStrategySupport.isGpsType(chosen.getLocationType());
    }

    @Override
    public long gpsWindowMs() {
        return 20 * 1000;
    }

    @Override
    public boolean waitGpsBeforeStop() {
        return true;
    }

}
