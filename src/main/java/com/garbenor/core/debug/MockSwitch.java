package com.garbenor.core.debug;

/**
 * 调试模拟开关 — 所有模拟功能的统一开关入口。
 */
public final class MockSwitch {
    /**
     * AUTO_DAKA is a compile-time constant, so javac inlines it into callers. Changing it requires
     * recompiling every class that reads it.
     */
    private MockSwitch() {}

    /** 自动打卡功能开关 */
    public static final boolean AUTO_DAKA = true;
}
