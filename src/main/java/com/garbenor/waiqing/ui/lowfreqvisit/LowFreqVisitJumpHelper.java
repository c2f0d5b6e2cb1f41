/*
 * Opens the plan-visit screen by class name for a low-frequency visit. It passes the uid, the
 * suggested date as epoch milliseconds and a fixed fun_id, and adds a formatted title when the
 * name is non-empty. Parse or launch failures are logged rather than thrown, and a null activity
 * does nothing.
 */
package com.garbenor.waiqing.ui.lowfreqvisit;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.garbenor.core.FileLogger;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * 低频拜访消息点击 → 跳转日程计划页(PlanVisitActivity)的统一封装。
 */
public final class LowFreqVisitJumpHelper {

    /** 日程计划页(PlanVisitActivity)的 className */
    private static final String TARGET_PLAN_VISIT_ACTIVITY = "com.garbenor.waiqing.ui.clientvisit2.PlanVisitActivity";

    /** 作为 "fun_id" extra 传给日程计划页 */
    private static final String FUN_ID_CLIENT_VISIT_V2 = "112";

    private static final String LOG_NAME = "info";

    private LowFreqVisitJumpHelper() {
    }

    /**
     * 打开日程计划页,传入 "uid" / "time" / "fun_id",名字非空时再传 "title"。
     *
     * @param monitorDate 建议拜访日期(yyyy-MM-dd)
     * @param name        低频拜访对象名字
     */
    static void openPlanVisit(Activity activity, String uid, String name, String monitorDate) {
        if (activity == null) {
            return;
        }
        try {
            // The date is parsed before the intent is built, so a parse failure means the screen
            // is never opened. Unlike parseMonitorDateToMillis, this passes monitorDate to
            // parseTime without an empty check.
            long time = DateFormatUtils.parseTime(monitorDate, "yyyy-MM-dd");
            Intent intent = new Intent();
            // The target is named by a string, so it is resolved only at launch; if no such
            // activity exists, startActivity throws and the catch below logs it.
            intent.setClassName(activity.getPackageName(), TARGET_PLAN_VISIT_ACTIVITY);
            intent.putExtra("uid", uid);
            intent.putExtra("time", time);
            intent.putExtra("fun_id", FUN_ID_CLIENT_VISIT_V2);
            if (!TextUtils.isEmpty(name)) {
                intent.putExtra("title", WUtils.getString(R.string.lowfreq_visit_plan_title, name));
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            FileLogger.getInstance(LOG_NAME).warn(
                    "低频拜访跳转日程页失败 uid=" + uid + ", monitor_date=" + monitorDate
                            + ", err=" + e.getMessage());
        }
    }

    /**
     * 把建议拜访日期(yyyy-MM-dd)解析成时间戳(ms);入参为空返回 0。
     */
    static long parseMonitorDateToMillis(String monitorDate) {
        // Null or empty input returns 0 without calling the parser.
        if (monitorDate == null || monitorDate.isEmpty()) {
            return 0L;
        }
        return DateFormatUtils.parseTime(monitorDate, "yyyy-MM-dd");
    }
}
