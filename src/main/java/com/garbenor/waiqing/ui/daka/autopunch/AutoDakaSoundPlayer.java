/*
 * Plays a short success sound for an on-duty or off-duty auto punch, using a locale-specific raw
 * resource when one exists. play maps the type to a base name, localizedResName picks the final
 * name, and a fresh MediaPlayer is created and started. Its completion and error listeners release
 * the player, so nothing is held after playback.
 */
package com.garbenor.waiqing.ui.daka.autopunch;

import android.content.Context;
import android.media.MediaPlayer;

import com.garbenor.core.XApplication;
import com.garbenor.core.locale.LocaleManager;
import com.garbenor.waiqing.ui.daka.DakaLogger;

/**
 * 自动打卡成功提示音。
 *
 * <p>读取资源：
 * <ul>
 *   <li>上班 —— {@code R.raw.auto_daka_on}；</li>
 *   <li>下班 —— {@code R.raw.auto_daka_off}。</li>
 * </ul>
 *
 * <p>每次播放新建 {@link MediaPlayer}，播放完成或出错时释放。
 *
 * <p>Context 为 null 或资源 id 解析失败时直接返回，不抛异常。
 */
public final class AutoDakaSoundPlayer {

    private static final String RES_ON  = "auto_daka_on";
    private static final String RES_OFF = "auto_daka_off";

    private AutoDakaSoundPlayer() {
    }

    /**
     * 多语言后缀：非简中时先尝试 {@code <baseName>_<code>}（例如 {@code auto_daka_on_en}），
     * 找不到退回基础名。
     */
    private static String localizedResName(String baseName, Context context) {
        String code = LocaleManager.getCurrentCode();
        // Simplified Chinese always uses the base name. Other locales try the suffixed name first,
        // e.g. code en gives auto_daka_on_en, and fall back to the base name when that id is 0.
        if (!"zh_CN".equals(code)) {
            String localized = baseName + "_" + code;
            if (context.getResources().getIdentifier(
                    localized, "raw", context.getPackageName()) != 0) {
                return localized;
            }
        }
        return baseName;
    }

    /** type=1 上班 / type=2 下班；其它值静默忽略。 */
    public static void play(int type) {
        String baseName;
        if (type == 1) {
            baseName = RES_ON;
        } else if (type == 2) {
            baseName = RES_OFF;
        } else {
            return;
        }

        Context context = XApplication.getApplication();
        if (context == null) return;

        String resName = localizedResName(baseName, context);
        // Resolved again by name because localizedResName returns only the name; 0 means no such
        // raw resource exists.
        int resId = context.getResources().getIdentifier(
                resName, "raw", context.getPackageName());
        if (resId == 0) {
            DakaLogger.warn("[自动打卡] 音频资源缺失 " + resName);
            return;
        }

        try {
            MediaPlayer player = MediaPlayer.create(context, resId);
            // MediaPlayer.create returns null when the resource cannot be prepared, so that case
            // is logged and skipped.
            if (player == null) {
                DakaLogger.warn("[自动打卡] MediaPlayer.create 返回 null " + resName);
                return;
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try { mp.stop(); } catch (Throwable ignore) {}
                    mp.release();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    try { mp.stop(); } catch (Throwable ignore) {}
                    mp.release();
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener and the player is not released twice.
                    return true;
                }
            });
            player.start();
        } catch (Throwable t) {
            DakaLogger.warn("[自动打卡] 音频播放异常 " + t);
        }
    }
}
