/*
 * Selection strategy 3: when the candidates hold GPS-typed points with usable accuracy, it saves
 * the one with the smallest accuracy through saveChosenLocation. Otherwise it logs why and hands
 * the full list to selectByCurrentLogic. Every chosen point may update the baseline. The GPS
 * window is 20 * 1000 = 20000, and the strategy waits for GPS before stopping.
 */
package com.garbenor.waiqing.locate.strategy.impl;

import com.garbenor.waiqing.locate.LocateLogger;
import com.garbenor.waiqing.locate.LocateService;
import com.garbenor.waiqing.locate.strategy.ILocateSelectStrategy;
import com.garbenor.waiqing.locate.strategy.LocateStrategySupport;

import java.util.List;

/**
 * strategy＝3：优先取 GPS 桶中精度最小的点，否则回落现状选点逻辑。
 */
public final class GpsPreferStrategy implements ILocateSelectStrategy {

    @Override
    public int id() {
        return 3;
    }

    @Override
    public void choose(List<LocateService.LocationInfo> candidates, LocateService.LocationManagerListenerImpl ctx) {
        // Null or empty input returns here, so the fallback never receives an empty list from this
        // strategy.
        if (candidates == null || candidates.isEmpty()) {
            return;
        }
        List<LocateService.LocationInfo> gps = LocateStrategySupport.filterGps(candidates);
        if (!gps.isEmpty()) {
            LocateService.LocationInfo best = LocateStrategySupport.minAccuracy(gps);
            if (best != null) {
                // 留痕：GPS 桶里 acc 最小
                LocateLogger.log("[RM195] GpsPreferStrategy 分支=GPS桶取acc最小"
                        + " gps=" + gps.size()
                        + " 选中 acc=" + best.getAccuracy()
                        + " locationType=" + best.getLocationType());
                ctx.saveChosenLocation(candidates, best, "GPS优先-GPS桶acc最小");
                // Returning here keeps the fallback from running a second selection over the same
                // candidates.
                return;
            }
            // GPS 桶内没有可用精度 → 回落现状择优
            LocateLogger.log("[RM195] GpsPreferStrategy 分支=回落现状(GPS桶全无效精度)"
                    + " gps=" + gps.size() + " candidates=" + candidates.size());
            // The fallback gets the whole list, not just the GPS bucket, so non-GPS points can
            // still be picked.
            ctx.selectByCurrentLogic(candidates);
            return;
        }
        // 无 GPS 点 → 回落现状择优
        LocateLogger.log("[RM195] GpsPreferStrategy 分支=回落现状(GPS桶空)"
                + " candidates=" + candidates.size());
        ctx.selectByCurrentLogic(candidates);
    }

    @Override
    public boolean allowBaselineUpdate(LocateService.LocationInfo chosen) {
        return true;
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
