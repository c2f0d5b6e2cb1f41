package com.garbenor.waiqing.locate.strategy;

import com.garbenor.waiqing.locate.LocateInfo;
import com.garbenor.waiqing.locate.LocateService;
import com.garbenor.waiqing.locate.strategy.impl.CurrentStrategy;
import com.garbenor.waiqing.locate.strategy.impl.GpsPreferBaselineStrategy;
import com.garbenor.waiqing.locate.strategy.impl.GpsPreferStrategy;
import com.garbenor.waiqing.locate.strategy.impl.NearestStrategy;

/**
 * 选点策略工厂：持一份 4 个策略单例，按
 * {@code sDiscontinuousStrategy} 的 id 返回对应单例。
 *
 * <p>调用方经 {@link #current()} 读槽位（{@code LocateInfo.sDiscontinuousStrategy}，经
 * {@link LocateStrategySupport#resolveStrategyId} 解析）。未识别的
 * id 一律回退 {@link #CURRENT}（上报全部点）。
 */
public final class StrategyFactory {

    private StrategyFactory() {
    }

    // 各策略实例（事实上的单例）
    public static final ILocateSelectStrategy CURRENT = new CurrentStrategy();
    public static final ILocateSelectStrategy NEAREST = new NearestStrategy();
    public static final ILocateSelectStrategy GPS_PREFER = new GpsPreferStrategy();
    public static final ILocateSelectStrategy GPS_PREFER_BASELINE = new GpsPreferBaselineStrategy();

    /**
     * 按槽位 {@code sDiscontinuousStrategy}（经 {@link LocateStrategySupport#resolveStrategyId}
     * 解析）返回当前策略单例。
     *
     * @return 当前 id 对应的策略单例（不识别则 current）
     */
    public static ILocateSelectStrategy current() {
        // The static fields are read on each call, so a change to mode or the slot applies on the
        // next lookup.
        return byId(LocateStrategySupport.resolveStrategyId(
                LocateService.mode, LocateInfo.sDiscontinuousStrategy));
    }

    /**
     * 按 id 返回对应策略单例（未识别 id → current）。
     *
     * @param id 策略 ID（{@code LocateStrategySupport.STRATEGY_ID_MIN}..{@code STRATEGY_ID_MAX}）
     * @return 对应策略单例；未识别 → {@link #CURRENT}
     */
    public static ILocateSelectStrategy byId(int id) {
        // The cases mirror the strategy ids, and 1 or any other value falls to CURRENT. A new id
        // also needs STRATEGY_ID_MAX raised, or clampStrategyId maps it to 1 before it reaches
        // here.
        switch (id) {
            case 2: // nearest
                return NEAREST;
            case 3: // gpsPrefer
                return GPS_PREFER;
            case 4: // gpsPreferBaseline
                return GPS_PREFER_BASELINE;
            default:
                return CURRENT;
        }
    }
}
