package com.garbenor.waiqing.ui.daka;

import android.content.Context;

import com.garbenor.core.locale.LocaleManager;

/**
 * 多语言打卡提示音选择。
 *
 * 约定：默认（简中）音频在 {@code R.raw.daka_alarm}，多语言版本在
 * {@code daka_alarm_on_<locale>} / {@code daka_alarm_off_<locale>}。
 */
public final class LocaleAudioHelper {

    private LocaleAudioHelper() {
    }

    /**
     * 按当前 locale 返回打卡提示音的 R.raw id。
     * @param context   上下文
     * @param duty      true 取 daka_alarm_on / false 取 daka_alarm_off
     */
    public static int getDakaAlarmResId(Context context, boolean duty) {
        String code = LocaleManager.getCurrentCode();
        // Simplified Chinese always uses the default sound, with no lookup.
        if (!"zh_CN".equals(code)) {
            String name = duty ? "daka_alarm_on" : "daka_alarm_off";
            String localizedName = name + "_" + code;
            // For example, code "en" with duty true looks up raw/daka_alarm_on_en.
            int id = context.getResources().getIdentifier(
                    localizedName, "raw", context.getPackageName());
            // getIdentifier returns 0 when the name is absent. The fallback is one file shared by
            // on and off duty.
            if (id != 0) {
                return id;
            }
        }
        return R.raw.daka_alarm;
    }
}
