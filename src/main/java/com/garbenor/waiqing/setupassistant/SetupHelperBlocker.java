/*
 * Decides whether a caller should abandon its own action because setup is incomplete, and if so
 * shows the blocking dialog through SetupHelperBlockingManager. The remind window and the
 * per-session suppression from SetupHelperReminderManager are checked first, and either one lets
 * the action through without any completeness check.
 */
package com.garbenor.waiqing.setupassistant;

import android.app.Activity;

/**
 * 阻断判定。调用方通过 {@link #shouldBlockAndShowModal(Activity, String)} 显式拦截。
 */
public final class SetupHelperBlocker {

    private SetupHelperBlocker() { }

    /**
     * 检查未完成数 + 弹窗。
     *
     * @param activity 调用方传入的 Activity；为 null 时直接返回 false
     * @param funId    日志用标识，不参与判定
     * @return true 表示已弹出阻断弹窗 — 调用方应跳过原业务逻辑
     */
    public static boolean shouldBlockAndShowModal(Activity activity, String funId) {
        if (activity == null) {
            return false;
        }
        try {
            SetupHelperReminderManager reminder = SetupHelperReminderManager.getInstance();
            if (reminder.isInRemindWindow()) {
                SetupHelperLogger.getInstance().log("blocker skip funId=" + funId
                        + " reason=in remind window");
                return false;
            }
            if (reminder.isBlockSuppressedThisSession()) {
                SetupHelperLogger.getInstance().log("blocker skip funId=" + funId
                        + " reason=suppress this session (D7 off)");
                return false;
            }
            SetupHelperBlockingManager manager = SetupHelperBlockingManager.getInstance();
            // Reads the manager's cached total; a fresh check runs only if none has run yet or the
            // cache was invalidated.
            boolean incomplete = manager.isSetupIncomplete();
            if (!incomplete) {
                return false;
            }
            int count = manager.getCachedIncompleteCount();
            SetupHelperLogger.getInstance().log("blocker hit funId=" + funId
                    + " incompleteCount=" + count);
            // An already visible dialog also counts as blocking, since showBlockingModal then
            // skips creating a second one.
            manager.showBlockingModal(activity);
            return true;
        } catch (Exception e) {
            SetupHelperLogger.getInstance().warn("blocker exception: " + e.getMessage());
            // Any exception lets the caller's action proceed rather than blocking it.
            return false;
        }
    }
}
