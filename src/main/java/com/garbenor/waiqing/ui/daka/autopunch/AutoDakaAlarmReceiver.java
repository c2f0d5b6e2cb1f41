/*
 * Turns auto-punch alarm broadcasts into calls on the AutoDakaManager singleton, choosing the call
 * from the kind extra. Midnight and poll alarms need nothing else. Start and timeout alarms must
 * also carry a group id and a type of 1 or 2, which together form the window key. Any throwable
 * from a handler is caught and logged with the kind instead of leaving onReceive.
 */
package com.garbenor.waiqing.ui.daka.autopunch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenor.waiqing.ui.daka.DakaLogger;

/**
 * 自动打卡闹钟接收器，通过 Intent extra "kind" 分发：
 * <ul>
 *   <li>{@link #KIND_START}      窗口开始：进入定位窗口</li>
 *   <li>{@link #KIND_TIMEOUT}    窗口超时：退出定位窗口并刷新</li>
 *   <li>{@link #KIND_POLL}       轮询</li>
 *   <li>{@link #KIND_MIDNIGHT}   跨天</li>
 * </ul>
 */
public class AutoDakaAlarmReceiver extends BroadcastReceiver {

    public static final String EXTRA_KIND = "kind";

    public static final String KIND_START    = "start";
    public static final String KIND_TIMEOUT  = "timeout";
    public static final String KIND_POLL     = "poll";
    public static final String KIND_MIDNIGHT = "midnight";

    /** KIND_START / KIND_TIMEOUT 需要携带的窗口标识 */
    public static final String EXTRA_GROUP_ID = "group_id";
    /** 上下班类型：1=上班 / 2=下班 */
    public static final String EXTRA_TYPE     = "type";
    /** KIND_START 窗口结束秒 */
    public static final String EXTRA_END_SEC  = "endSec";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String kind = intent.getStringExtra(EXTRA_KIND);
        if (kind == null) return;

        try {
            if (KIND_MIDNIGHT.equals(kind)) {
                AutoDakaManager.getInstance().onMidnightCrossed();
                return;
            }

            if (KIND_POLL.equals(kind)) {
                AutoDakaManager.getInstance().onPollAlarm();
                return;
            }

            String gid = intent.getStringExtra(EXTRA_GROUP_ID);
            int type = intent.getIntExtra(EXTRA_TYPE, 0);
            // Checked only after the midnight and poll branches, so those two kinds work without
            // window extras. A missing type reads as 0 and is dropped here.
            if (gid == null || (type != 1 && type != 2)) {
                // 无有效窗口标识，无法路由
                return;
            }
            // A kind that matches neither branch below still builds this key, then does nothing.
            AutoDakaManager.WindowKey key = new AutoDakaManager.WindowKey(gid, type);

            if (KIND_START.equals(kind)) {
                // A missing end extra reads as 0 and is passed on unchanged.
                long endSec = intent.getLongExtra(EXTRA_END_SEC, 0L);
                AutoDakaManager.getInstance().enterLocateWindow(key, endSec);
            } else if (KIND_TIMEOUT.equals(kind)) {
                // 窗口超时 → 退出定位窗口
                boolean hit = AutoDakaManager.getInstance().exitLocateWindow(key, "timeout");
                // A refresh is requested only when exitLocateWindow reports that it actually left
                // a matching window.
                if (hit) {
                    AutoDakaManager.getInstance().requestRefresh(true);
                }
            }
        } catch (Throwable t) {
            DakaLogger.warn("[自动打卡] Alarm 处理异常 kind=" + kind + " " + t);
        }
    }
}
