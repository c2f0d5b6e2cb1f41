/*
 * Schedules the repeat reminder that re-shows the setup-helper blocking modal after a configured
 * number of minutes. scheduleReminderIfNeeded stores the due time in the user preference
 * setup_helper_remind_timestamp and posts a delayed runnable. checkPendingReminderOnColdStart runs
 * on user initial and re-posts the reminder from that stored time, so it survives restarts. When
 * the reminder fires it clears the stored time, then shows the modal on the UI thread only if the
 * app is in the foreground, unread items remain and a foreground activity is known. IM notices of
 * the remind type go to SetupHelperRemindMessageTypeProcessor, and onUserLogout clears the timer,
 * the stored time and the session suppression.
 */
package com.garbenor.waiqing.setupassistant;

import android.app.Activity;

import com.garbenor.common.UserSharedPreferenceDefine;
import com.garbenor.core.SafeHandler;
import com.garbenor.core.XApplication;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.im.IMKernel;
import com.garbenor.im.IMNotice;
import com.garbenor.im.IMNoticePlugin;

public class SetupHelperReminderManager implements AppBaseListener, UserInitialListener, IMNoticePlugin {

    /**
     * The notice type matched in onHandleIMNotice, also written as the message_type extra on
     * remind notifications.
     */
    public static final String MESSAGE_TYPE_SETUP_HELPER_REMIND = "setup_helper_remind";

    public static final String EXTRA_FROM_SETUP_ASSISTANT_NOTIFICATION =
            "from_setup_assistant_notification";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_REMIND_CONTENT = "setup_helper_remind_content";

    private static final int NOTIFICATION_ID = 81081;

    private static final SetupHelperReminderManager INSTANCE = new SetupHelperReminderManager();

    public static SetupHelperReminderManager getInstance() {
        return INSTANCE;
    }

    private final SafeHandler mHandler = new SafeHandler();
    private final Runnable mReminderRunnable = new Runnable() {
        @Override
        public void run() {
            onReminderFired();
        }
    };

    /**
     * Set only when repeat reminders are off at scheduling time, and cleared only in onUserLogout.
     * Other code reads it through isBlockSuppressedThisSession.
     */
    private volatile boolean mSuppressBlockThisSession = false;

    private SetupHelperReminderManager() {
    }

    public boolean isBlockSuppressedThisSession() {
        return mSuppressBlockThisSession;
    }

    public void scheduleReminderIfNeeded() {
        SetupHelperConfigManager configManager = SetupHelperConfigManager.getInstance();
        if (!configManager.isRepeatRemindEnabled()) {
            // Repeat reminders off: drop any pending reminder and suppress blocking for this session
            UserSharedPreferenceDefine.setLongValue(
                    "setup_helper_remind_timestamp", 0L);
            mHandler.removeCallbacks(mReminderRunnable);

            mSuppressBlockThisSession = true;
            SetupHelperLogger.getInstance().log(
                    "scheduleReminderIfNeeded D7=off skip, suppress block this session");
            return;
        }
        int minutes = configManager.getRepeatRemindMinutes();
        // The cast to long before multiplying avoids int overflow. For example, 15 minutes gives
        // 15 * 60 * 1000 = 900000 ms.
        long delayMs = (long) minutes * 60L * 1000L;
        long expireAt = System.currentTimeMillis() + delayMs;
        UserSharedPreferenceDefine.setLongValue(
                "setup_helper_remind_timestamp", expireAt);
        // Removing before posting keeps at most one reminder pending from this path.
        mHandler.removeCallbacks(mReminderRunnable);
        mHandler.postDelayed(mReminderRunnable, delayMs);
        SetupHelperLogger.getInstance().log("scheduleReminderIfNeeded D7=on D8="
                + minutes + "min expireAt=" + expireAt);
    }

    public boolean isInRemindWindow() {
        long expireAt = UserSharedPreferenceDefine.getLongValue(
                "setup_helper_remind_timestamp", 0L);
        // A zero or negative stored time means no reminder is pending. Otherwise the window lasts
        // until the due time passes.
        if (expireAt <= 0) return false;
        return System.currentTimeMillis() < expireAt;
    }

    @Override
    public void onUserInitial(String userId, boolean registe) {
        checkPendingReminderOnColdStart();
    }

    public void checkPendingReminderOnColdStart() {

        long expireAt = UserSharedPreferenceDefine.getLongValue(
                "setup_helper_remind_timestamp", 0L);
        if (expireAt <= 0) return;
        boolean repeatRemindEnabled = SetupHelperConfigManager.getInstance().isRepeatRemindEnabled();
        long now = System.currentTimeMillis();
        // Repeat reminders are off, so the stored time is discarded. The check uses whatever
        // config SetupHelperConfigManager holds when this runs.
        if (!repeatRemindEnabled) {
            UserSharedPreferenceDefine.setLongValue(
                    "setup_helper_remind_timestamp", 0L);
            SetupHelperLogger.getInstance().log("coldStart D7=off clear timestamp");
            return;
        }
        // If the due time passed while the app was closed, the reminder fires right away.
        // Otherwise only the remaining time is waited: a reminder due in 300000 ms is re-posted
        // with a 300000 ms delay.
        if (now >= expireAt) {

            SetupHelperLogger.getInstance().log("coldStart timestamp expired, fire now");
            mHandler.post(mReminderRunnable);
        } else {
            long remainingMs = expireAt - now;
            mHandler.removeCallbacks(mReminderRunnable);
            mHandler.postDelayed(mReminderRunnable, remainingMs);
            SetupHelperLogger.getInstance().log("coldStart timestamp not expired, rescheduled delay="
                    + remainingMs);
        }
    }

    private void onReminderFired() {

        // Cleared first, so this reminder is not restored on the next cold start, whichever early
        // return below is taken.
        UserSharedPreferenceDefine.setLongValue(
                "setup_helper_remind_timestamp", 0L);

        XApplication appCtx = XApplication.getApplication();
        if (appCtx == null) {
            return;
        }
        boolean inBg = IMKernel.isInBackground(appCtx);
        SetupHelperLogger.getInstance().log("onReminderFired inBackground=" + inBg);
        // In the background nothing is shown and nothing is rescheduled. The IM remind path, by
        // contrast, posts a notification in that case.
        if (inBg) {

            SetupHelperLogger.getInstance().log("onReminderFired background, silent (D12)");
            return;
        }

        // The cache is invalidated before this full check. The IM remind path calls runFullCheck
        // without doing so.
        SetupHelperBlockingManager.getInstance().invalidateCache();
        int unreadCount = SetupHelperBlockingManager.getInstance().runFullCheck();
        if (unreadCount <= 0) {
            SetupHelperLogger.getInstance().log("onReminderFired foreground but all done, silent");
            return;
        }

        final Activity activity = SetupHelperBlockingManager.getInstance()
                .getCurrentForegroundActivity();
        if (activity == null) {

            SetupHelperLogger.getInstance().log("onReminderFired foreground but no top activity, silent (D12)");
            return;
        }

        XApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SetupHelperBlockingManager.getInstance().showBlockingModal(activity);
            }
        });
    }

    @Override
    public void onHandleIMNotice(IMNotice notice) {
        if (notice != null && notice.isType(MESSAGE_TYPE_SETUP_HELPER_REMIND)) {
            // The notice time is passed as the send time, so the same same-day staleness rule
            // applies to notices.
            SetupHelperRemindMessageTypeProcessor.handleRemindPayload(notice.mContent, notice.mTime);
        }
    }

    /**
     * Called from SetupHelperConfigManager.onUserRelease. Resetting the suppress flag means the
     * next session starts without suppression.
     */
    public void onUserLogout() {
        mHandler.removeCallbacks(mReminderRunnable);
        UserSharedPreferenceDefine.setLongValue(
                "setup_helper_remind_timestamp", 0L);
        mSuppressBlockThisSession = false;
        SetupHelperLogger.getInstance().log("onUserLogout cleared D8 timer + block suppress");
    }
}
