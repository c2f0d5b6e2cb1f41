package com.garbenor.waiqing.setupassistant;

/**
 * 后端下发的核对相关设置。
 *
 * <p>三个字段由企业配置接口 {@code /api/phoneHelper/getCompanySetting} 下发：</p>
 * <ul>
 *   <li>{@code requireManualConfirm}：默认 false</li>
 *   <li>{@code repeatRemindEnabled}：重复提醒开关；默认 true</li>
 *   <li>{@code repeatRemindMinutes}：默认 30 分钟；合法 5~1440</li>
 * </ul>
 */
public final class SetupHelperConfig {

    /** requireManualConfirm 默认值 */
    public static final boolean REQUIRE_MANUAL_CONFIRM_DEFAULT = false;
    /** repeatRemindEnabled 默认值 */
    public static final boolean REPEAT_REMIND_ENABLED_DEFAULT = true;
    /** repeatRemindMinutes 默认值（单位：分钟）*/
    public static final int REPEAT_REMIND_DEFAULT_MINUTES = 30;
    /** repeatRemindMinutes 合法范围下限（分钟）*/
    public static final int REPEAT_REMIND_MIN_MINUTES = 5;
    /** repeatRemindMinutes 合法范围上限（分钟，24 小时）*/
    public static final int REPEAT_REMIND_MAX_MINUTES = 24 * 60;

    /**
     * Immutable; a new instance is built for each fetched configuration.
     */
    private final boolean requireManualConfirm;
    private final boolean repeatRemindEnabled;
    private final int repeatRemindMinutes;

    /**
     * repeatRemindMinutes is not clamped here. The fetch runner passes it through withClampedRepeatRemindMinutes first.
     */
    public SetupHelperConfig(boolean requireManualConfirm, boolean repeatRemindEnabled, int repeatRemindMinutes) {
        this.requireManualConfirm = requireManualConfirm;
        this.repeatRemindEnabled = repeatRemindEnabled;
        this.repeatRemindMinutes = repeatRemindMinutes;
    }

    /** 默认配置：requireManualConfirm=false / repeatRemindEnabled=true / repeatRemindMinutes=30min。 */
    public static SetupHelperConfig defaultConfig() {
        return new SetupHelperConfig(REQUIRE_MANUAL_CONFIRM_DEFAULT, REPEAT_REMIND_ENABLED_DEFAULT, REPEAT_REMIND_DEFAULT_MINUTES);
    }

    /** 手动确认模式。 */
    public boolean isRequireManualConfirm() {
        return requireManualConfirm;
    }

    /** 重复提醒开关。 */
    public boolean isRepeatRemindEnabled() {
        return repeatRemindEnabled;
    }

    /** 重复提醒时长（分钟）。 */
    public int getRepeatRemindMinutes() {
        return repeatRemindMinutes;
    }

    /** 将 repeatRemindMinutes 限制在合法范围内，超出时取最近的边界值 */
    public static int withClampedRepeatRemindMinutes(int minutes) {
        // For example, 3 becomes 5, 2000 becomes 1440, and 30 is returned unchanged.
        if (minutes < REPEAT_REMIND_MIN_MINUTES) return REPEAT_REMIND_MIN_MINUTES;
        if (minutes > REPEAT_REMIND_MAX_MINUTES) return REPEAT_REMIND_MAX_MINUTES;
        return minutes;
    }
}
