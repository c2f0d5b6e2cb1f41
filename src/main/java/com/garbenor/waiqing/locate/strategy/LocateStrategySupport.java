package com.garbenor.waiqing.locate.strategy;

import com.garbenor.waiqing.locate.LocateService;

import java.util.ArrayList;
import java.util.List;

/**
 * 选点策略的共享原语（常量 + 类型/坐标判定 + 选点原语）。
 *
 * <p><b>本类无任何业务状态</b>——所有方法都是以参数传入的纯函数。
 *
 * <p>{@code sDiscontinuousStrategy} 取值 1/2/3/4：
 * 1 current · 2 nearest · 3 gpsPrefer · 4 gpsPreferBaseline。
 */
public final class LocateStrategySupport {

    private LocateStrategySupport() {
    }

    // ==================== 模式（mode）====================

    /** 非持续上报模式。本类按此值判海外分支。 */
    public static final int MODE_NON_CONTINUOUS = 2;

    /** {@code sDiscontinuousStrategy} 取值：当前定位（全部上报）。 */
    public static final int STRATEGY_CURRENT = 1;
    /** {@code sDiscontinuousStrategy} 取值下界（含）。 */
    public static final int STRATEGY_ID_MIN = 1;
    /** {@code sDiscontinuousStrategy} 取值上界（含）。 */
    public static final int STRATEGY_ID_MAX = 4;

    /**
     * 解析 {@code LocateInfo.sDiscontinuousStrategy}：仅非持续上报使用其值；
     * 其他模式忽略 id，恒用 {@link #STRATEGY_CURRENT}。
     *
     * @param mode        {@code LocateService.mode}
     * @param storedValue {@code LocateInfo.sDiscontinuousStrategy} 的值（坏值会被钳回合法域）
     * @return 策略 ID（非持续上报为钳回合法域的槽位值，否则为 {@link #STRATEGY_CURRENT}）
     */
    public static int resolveStrategyId(int mode, int storedValue) {
        // Outside non-continuous mode the stored id is ignored.
        if (mode != MODE_NON_CONTINUOUS) {
            return STRATEGY_CURRENT;
        }
        return clampStrategyId(storedValue);
    }

    /**
     * 把策略 ID 钳回合法域 {@link #STRATEGY_ID_MIN}..{@link #STRATEGY_ID_MAX}，越界/坏值落到
     * {@link #STRATEGY_CURRENT}。
     *
     * @param id 原始策略 ID
     * @return 合法的策略 ID
     */
    public static int clampStrategyId(int id) {
        // For example, 0 or 5 becomes 1, while 3 stays 3.
        if (id < STRATEGY_ID_MIN || id > STRATEGY_ID_MAX) {
            return STRATEGY_CURRENT;
        }
        return id;
    }

    // ==================== 海外判定 ====================

    /**
     * 是否允许「非持续上报 + 腾讯 SDK + 海外」的单次直上报。
     *
     * @param mode    {@code LocateService.mode}
     * @param sdkType SDK 类型
     * @param lat     待判纬度
     * @param lng     待判经度
     * @return true=非持续 + 腾讯 + 海外
     */
    public static boolean allowOverseasSingleReport(int mode, int sdkType, double lat, double lng) {
        // Short-circuiting means the polygon test, and its one-time parse, runs only for
        // non-continuous mode with the Tencent SDK.
        return mode == MODE_NON_CONTINUOUS
                && sdkType == SDK_TYPE_TENCENT
                && !ChinaTerritory.isInChina(lat, lng);
    }

    // ==================== 类型判定（locationType）====================

    /** 腾讯定位 SDK 类型标识。 */
    public static final int SDK_TYPE_TENCENT = 3;

    /** GPS 定位类型标识。 */
    public static final String GPS_LOCATION_TYPE = String.valueOf(3);

    /**
     * 是否为 GPS 类型。
     *
     * @param locationType 定位类型（可为 null）
     * @return true=GPS 类型
     */
    public static boolean isGpsType(String locationType) {
        // Calling equals on the constant means a null locationType gives false instead of
        // throwing.
        return GPS_LOCATION_TYPE.equals(locationType);
    }

    // ==================== 中立选点原语 ====================

    /**
     * 在一批 LocationInfo 中筛出 GPS 类型。
     *
     * @param resp 本次响应的 LocationInfo 列表（可为 null）
     * @return 新的 GPS 类型子列表（{@code resp} 为 null 返回空列表）
     */
    public static List<LocateService.LocationInfo> filterGps(List<LocateService.LocationInfo> resp) {
        // A new list is always returned, never null, and null entries are skipped.
        List<LocateService.LocationInfo> gps = new ArrayList<>();
        if (resp == null) {
            return gps;
        }
        for (LocateService.LocationInfo info : resp) {
            if (info != null && isGpsType(info.getLocationType())) {
                gps.add(info);
            }
        }
        return gps;
    }

    /**
     * 在一批 LocationInfo 中返回 accuracy 最小（最优）的点；等值保留先出现者
     * （非严格小于不替换）。忽略 accuracy=0 的无效点。
     *
     * @param cands 候选点列表（可为空/null）
     * @return 最优点，null 表示列表为空或无有效点
     */
    public static LocateService.LocationInfo minAccuracy(List<LocateService.LocationInfo> cands) {
        if (cands == null || cands.isEmpty()) {
            return null;
        }
        LocateService.LocationInfo best = null;
        float bestAcc = Float.MAX_VALUE;
        for (LocateService.LocationInfo info : cands) {
            if (info == null) {
                continue;
            }
            float acc = info.getAccuracy();
            // Zero accuracy is skipped, and strict < keeps the first of equal values. For example,
            // [0, 15, 10, 10] picks the first 10, and all-zero input gives null.
            if (acc != 0 && acc < bestAcc) {
                bestAcc = acc;
                best = info;
            }
        }
        return best;
    }
}
