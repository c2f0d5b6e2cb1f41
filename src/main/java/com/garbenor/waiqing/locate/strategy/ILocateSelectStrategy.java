package com.garbenor.waiqing.locate.strategy;

import com.garbenor.waiqing.locate.LocateService;

import java.util.List;

/**
 * 一次定位响应的自动选点策略。
 *
 * 策略从本次响应的 LocationInfo 列表（{@code resp}）里挑出要上报的点，
 * 通过 {@code listener} 交出选中结果。
 */
public interface ILocateSelectStrategy {

    /** 对应 {@code sDiscontinuousStrategy} 的取值。 */
    int id();

    /**
     * 选点时间窗（ms）。
     *
     * @return 选点时间窗（ms）
     */
    long gpsWindowMs();

    /**
     * 停止定位前是否等待 GPS 点。
     */
    boolean waitGpsBeforeStop();

    /**
     * 本次选出的点是否允许更新基线。
     *
     * @param selectedInfo  本次要上报的 LocationInfo
     * @return true=允许更新 baseline；false=不更新
     */
    boolean allowBaselineUpdate(LocateService.LocationInfo selectedInfo);

    /**
     * 在本次响应列表里选点。
     *
     * @param resp     本次定位响应的全部 LocationInfo
     * @param listener 策略状态持有者
     */
    void choose(List<LocateService.LocationInfo> resp, LocateService.LocationManagerListenerImpl listener);
}
