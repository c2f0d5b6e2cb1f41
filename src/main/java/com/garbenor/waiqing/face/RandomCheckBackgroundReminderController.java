/*
 * Runs the background reminder for one random-check task: it stops any earlier reminder, works out
 * the time left from the task's deadline, and either shows an overlay countdown window with
 * looping sound and vibration or, when the overlay cannot be used, falls back to a delayed
 * timeout. Button choices move control from the main window to the handoff activity, to the cancel
 * confirmation window, or to the result window. Each of these paths sets a status on the shared
 * task object and reports it through RandomCheckManager. A single instance holds the current task,
 * the open windows, the media player and the pending timeout, so show() must come first and
 * dismissAll() clears the windows, sound and timeout.
 */
package com.garbenor.waiqing.face;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowManager;

import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.utils.WUtils;

public class RandomCheckBackgroundReminderController {

    private static final String TAG = "RandomCheck";
    private static final long DEFAULT_COUNTDOWN_MILLIS = 15 * 60 * 1000L;
    /**
     * Created eagerly, so every caller shares the same task and window fields; only one task is
     * handled at a time.
     */
    private static final RandomCheckBackgroundReminderController sInstance = new RandomCheckBackgroundReminderController();

    /**
     * Set by show() and read by every listener and timeout when it runs, not when it was created.
     */
    private RandomCheckTask mCurrentTask;
    private RandomCheckWindowDialog mMainDialog;
    private RandomCheckCancelWindowDialog mCancelDialog;
    private RandomCheckResultWindowDialog mResultDialog;
    private MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;
    private Runnable mNotificationTimeoutRunnable;
    /**
     * A snapshot of the countdown, refreshed only by cacheRemainingTime() or by the cancel
     * window's continue callback; it is not updated live.
     */
    private long mRemainingTimeMillis = DEFAULT_COUNTDOWN_MILLIS;

    public static RandomCheckBackgroundReminderController getInstance() {
        return sInstance;
    }

    /**
     * 按任务的 expectedCheckEndTime 计算剩余时间（最多 15 分钟），在后台弹出核查提醒。
     */
    public void show(Context context, RandomCheckTask task) {
        FileLogger.getInstance(TAG).log("show: taskId=%s", task != null ? task.id : "null");
        // Runs before mCurrentTask is replaced, so the previous task's windows, sound and pending
        // timeout cannot act on the new task.
        dismissAll();
        // Deadline in seconds minus now in seconds, times 1000, clamped to 0..900000 ms: a
        // deadline 600 s ahead gives 600000, 3600 s ahead gives 900000, and one already passed
        // gives 0.
        mCurrentTask = task;
        // expectedCheckEndTime 为秒级 deadline，换算成毫秒剩余时间
        mRemainingTimeMillis = Math.min(DEFAULT_COUNTDOWN_MILLIS,
                Math.max(0L, (task.expectedCheckEndTime - System.currentTimeMillis() / 1000L) * 1000L));

        // 每次发起随机核查前重置通过状态,确保上一次的"通过"不会残留到本次判定
        WQSharedPreferenceDefine.setBooleanValue("random_status_pass", false);

        // 窗口弹窗依赖悬浮窗权限，没有权限时改走通知
        boolean windowEnabled = WUtils.isWindowEnable(context);
        FileLogger.getInstance(TAG).log("show: isWindowEnabled=%s", windowEnabled);

        if (!windowEnabled) {
            FileLogger.getInstance(TAG).warn("show: overlay permission missing, fallback to notification");
            // The timeout is armed before the dispatcher fallback, so OPERATION_TIMEOUT is still
            // reported at the deadline if the user never acts on it.
            startNotificationTimeout(context);
            RandomCheckReminderDispatcher.onBackgroundLaunchFailed(context, mCurrentTask);
            return;
        }

        // Sound starts before the window is built; if the window fails, both catch branches in
        // showMainDialog stop it again.
        startAudioReminder(context);
        FileLogger.getInstance(TAG).log("show: startAudioReminder finished, remaining=%s", mRemainingTimeMillis);
        showMainDialog(context, mRemainingTimeMillis);
    }

    private void showMainDialog(Context context, long remainingTimeMillis) {
        mRemainingTimeMillis = Math.max(0L, remainingTimeMillis);
        try {
            // 传入任务的 expectedCheckStartTime
            long checkStartTime = mCurrentTask != null ? mCurrentTask.expectedCheckStartTime : 0L;
            mMainDialog = new RandomCheckWindowDialog(context, mRemainingTimeMillis, checkStartTime);
            // The window reports three outcomes here: start, cancel, and the -3 code the window
            // uses when its countdown ends.
            mMainDialog.setListener((dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    FileLogger.getInstance(TAG).log("showMainDialog: user clicked start verification in background, taskId=%s",
                            mCurrentTask != null ? mCurrentTask.id : "null");
                    if (mCurrentTask != null) {
                        mCurrentTask.hasOperated = true;
                    }
                    // Must run before dismissMainDialog(), which nulls mMainDialog; in the other
                    // order the stale snapshot would be passed on.
                    cacheRemainingTime();
                    dismissMainDialog();
                    stopAudioReminder();

                    // The handoff receives the cached time left; if it reports that it could not
                    // launch, control goes to the same fallback used when the overlay is missing.
                    if (!RandomCheckHandoffActivity.launchFromBackground(context, mCurrentTask, mRemainingTimeMillis)) {
                        RandomCheckReminderDispatcher.onBackgroundLaunchFailed(context, mCurrentTask);
                    }
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    FileLogger.getInstance(TAG).log("showMainDialog: user clicked cancel in background, taskId=%s",
                            mCurrentTask != null ? mCurrentTask.id : "null");
                    cacheRemainingTime();
                    dismissMainDialog();
                    // The sound keeps playing here, and the cancel window counts down from the
                    // cached time, so time spent confirming is deducted from the check.
                    showCancelDialog(context, mRemainingTimeMillis);
                } else if (which == -3) {
                    // 倒计时结束
                    FileLogger.getInstance(TAG).warn("showMainDialog: countdown timeout in background, taskId=%s",
                            mCurrentTask != null ? mCurrentTask.id : "null");
                    dismissMainDialog();
                    stopAudioReminder();
                    showResultDialog(context, false);
                }
            });
            // The IN_PROCESS report below happens only if show() returns without throwing;
            // otherwise a catch branch takes over and no status is sent.
            mMainDialog.show();
            // 后台核查在弹窗成功时标记"开始核查", 上报到服务端
            if (mCurrentTask != null) {
                mCurrentTask.actualCompleteTime = System.currentTimeMillis() / 1000L;
                mCurrentTask.taskStatus = "IN_PROCESS";
                RandomCheckManager.getInstance().reportVerificationStatus(mCurrentTask);
            }
            FileLogger.getInstance(TAG).log("RandomCheckBackgroundReminderController: window dialog shown, taskId=%s",
                    mCurrentTask != null ? mCurrentTask.id : "null");
        } catch (WindowManager.BadTokenException e) {
            // Both catch branches do the same recovery: stop the sound, arm the deadline timeout,
            // and hand the task to the dispatcher fallback.
            FileLogger.getInstance(TAG).warn("RandomCheckBackgroundReminderController: BadTokenException");
            stopAudioReminder();
            startNotificationTimeout(context);
            RandomCheckReminderDispatcher.onBackgroundLaunchFailed(context, mCurrentTask);
        } catch (Throwable t) {
            FileLogger.getInstance(TAG).warn("RandomCheckBackgroundReminderController: create/show failed: %s", t.getMessage());
            stopAudioReminder();
            startNotificationTimeout(context);
            RandomCheckReminderDispatcher.onBackgroundLaunchFailed(context, mCurrentTask);
        }
    }

    private void showCancelDialog(Context context, long remainingTimeMillis) {
        // No time left means the deadline passed while the main window was closing, so the result
        // is failure and no confirmation is shown.
        if (remainingTimeMillis <= 0) {
            handleTimeoutWhileConfirming(context);
            return;
        }
        dismissCancelDialog();
        mCancelDialog = new RandomCheckCancelWindowDialog(context, remainingTimeMillis, new RandomCheckCancelWindowDialog.Listener() {
            @Override
            public void onContinue(long remainingTimeMillis) {
                FileLogger.getInstance(TAG).log("showCancelDialog: user chose continue verification, taskId=%s, remaining=%d",
                        mCurrentTask != null ? mCurrentTask.id : "null", remainingTimeMillis);
                // The cancel window has already dismissed itself before calling back, so only the
                // reference needs clearing.
                mCancelDialog = null;
                // Takes the cancel window's own count, which kept running while the user decided.
                mRemainingTimeMillis = remainingTimeMillis;
                resumeMainDialog(context);
            }

            @Override
            public void onCancel() {
                FileLogger.getInstance(TAG).log("showCancelDialog: user confirmed cancel verification, taskId=%s",
                        mCurrentTask != null ? mCurrentTask.id : "null");
                mCancelDialog = null;
                // The sound has been playing through the confirmation, so it is stopped here;
                // cancelling shows no result window.
                stopAudioReminder();
                // 后台核查用户主动取消, 上报"已取消"
                if (mCurrentTask != null) {
                    mCurrentTask.actualCompleteTime = System.currentTimeMillis() / 1000L;
                    mCurrentTask.taskStatus = "CANCELLED";
                    RandomCheckManager.getInstance().reportVerificationStatus(mCurrentTask);
                }
            }

            @Override
            public void onTimeout() {
                FileLogger.getInstance(TAG).warn("showCancelDialog: timeout while confirming cancel, taskId=%s",
                        mCurrentTask != null ? mCurrentTask.id : "null");
                mCancelDialog = null;
                handleTimeoutWhileConfirming(context);
            }
        });
        mCancelDialog.show();
    }

    /**
     * Shared by the cancel window's timeout, a zero time at cancel, and a zero time on resume; the
     * result dialog then reports OPERATION_TIMEOUT or CHECK_FAILED depending on hasOperated.
     */
    private void handleTimeoutWhileConfirming(Context context) {
        dismissCancelDialog();
        stopAudioReminder();
        showResultDialog(context, false);
    }

    private void resumeMainDialog(Context context) {
        if (mRemainingTimeMillis <= 0) {
            handleTimeoutWhileConfirming(context);
            return;
        }
        // Sound is still running at this point; startAudioReminder stops and releases it first, so
        // the loop restarts from the beginning.
        startAudioReminder(context);
        showMainDialog(context, mRemainingTimeMillis);
    }

    private void cacheRemainingTime() {
        if (mMainDialog != null) {
            mRemainingTimeMillis = mMainDialog.getRemainingTimeMillis();
        }
    }

    private void showResultDialog(Context context, boolean isSuccess) {
        dismissResultDialog();
        // 把任务的 expectedCheckStartTime 传给结果弹窗
        long startTimestamp = mCurrentTask != null ? mCurrentTask.expectedCheckStartTime : 0L;
        // The callback argument clears the field once the result window finishes, so a later
        // dismissAll() does not dismiss it twice.
        mResultDialog = new RandomCheckResultWindowDialog(context, isSuccess, () -> mResultDialog = null, startTimestamp);
        mResultDialog.show();

        // 成功 -> FINISHED；已操作过的失败 -> CHECK_FAILED；未操作 -> OPERATION_TIMEOUT
        if (mCurrentTask != null) {
            mCurrentTask.actualCompleteTime = System.currentTimeMillis() / 1000L;
            if (isSuccess) {
                mCurrentTask.taskStatus = "FINISHED";
            } else if (mCurrentTask.hasOperated) {
                mCurrentTask.taskStatus = "CHECK_FAILED";
            } else {
                mCurrentTask.taskStatus = "OPERATION_TIMEOUT";
            }
            RandomCheckManager.getInstance().reportVerificationStatus(mCurrentTask);
        }
    }

    /**
     * Only the main and cancel windows count; an open result window alone gives false.
     */
    boolean isDialogShowing() {
        return (mMainDialog != null && mMainDialog.isShown())
                || (mCancelDialog != null && mCancelDialog.isShown());
    }

    /**
     * The windows, sound and timeout are cleared, but mCurrentTask is kept, so it still names the
     * last task.
     */
    public void dismissAll() {
        FileLogger.getInstance(TAG).log("dismissAll: clear background reminders, taskId=%s",
                mCurrentTask != null ? mCurrentTask.id : "null");
        dismissMainDialog();
        dismissCancelDialog();
        dismissResultDialog();
        stopAudioReminder();
        cancelNotificationTimeout();
    }

    private void dismissMainDialog() {
        if (mMainDialog != null) {
            mMainDialog.dismiss();
            mMainDialog = null;
        }
    }

    private void dismissCancelDialog() {
        if (mCancelDialog != null) {
            mCancelDialog.dismiss();
            mCancelDialog = null;
        }
    }

    private void dismissResultDialog() {
        if (mResultDialog != null) {
            mResultDialog.dismiss();
            mResultDialog = null;
        }
    }

    // ===== Audio & vibration =====

    private void startAudioReminder(Context context) {
        try {
            // Releases any earlier player and vibration first, so repeated calls never leave two
            // loops running.
            stopAudioReminder();
            // MediaPlayer.create returns null when the bundled sound cannot be prepared; the else
            // branch then plays the system notification sound in a loop.
            mMediaPlayer = MediaPlayer.create(context, R.raw.random_check);
            if (mMediaPlayer != null) {
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();
            } else {
                Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                mMediaPlayer.setDataSource(context, alarmUri);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }

            // Vibration runs only if the audio setup did not throw; after a failure the catch
            // releases the half-built player instead.
            startVibration(context);
        } catch (Throwable t) {
            FileLogger.getInstance(TAG).warn("startAudioReminder failed: %s", t.getMessage());
            stopAudioReminder();
        }
    }

    private void stopAudioReminder() {
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                // Release runs whether or not the player was playing, and the field is nulled so
                // the next start creates a new player.
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Throwable t) {
            FileLogger.getInstance(TAG).warn("stopAudioReminder failed: %s", t.getMessage());
        }
        // Outside the try, so vibration stops even when releasing the player throws.
        stopVibration();
    }

    private void startVibration(Context context) {
        try {
            stopVibration();
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (mVibrator == null) return;
            // No delay, 1000 ms on, 500 ms off; repeat index 0 loops this pattern until cancel()
            // is called.
            long[] pattern = { 0, 1000, 500 };
            mVibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
        } catch (Throwable t) {
            FileLogger.getInstance(TAG).warn("startVibration failed: %s", t.getMessage());
        }
    }

    private void stopVibration() {
        try {
            if (mVibrator != null) {
                mVibrator.cancel();
                mVibrator = null;
            }
        } catch (Throwable t) {
            FileLogger.getInstance(TAG).warn("stopVibration failed: %s", t.getMessage());
        }
    }

    // ===== Notification safety net =====

    /**
     * 通知也按 expectedCheckEndTime - now 精算, 与弹窗倒计时同一 deadline.
     * 若 deadline 已过, 立刻上报 OPERATION_TIMEOUT.
     */
    private void startNotificationTimeout(Context context) {
        // Cancelling first keeps only one pending timeout per controller.
        cancelNotificationTimeout();
        RandomCheckTask task = mCurrentTask;
        if (task == null) {
            return;
        }
        // Unlike show(), this value is not clamped at zero: a deadline 30 s ago gives -30000,
        // which takes the immediate-report branch below.
        long remainingMillis = Math.min(DEFAULT_COUNTDOWN_MILLIS,
                (task.expectedCheckEndTime - System.currentTimeMillis() / 1000L) * 1000L);
        if (remainingMillis <= 0L) {
            FileLogger.getInstance(TAG).warn("startNotificationTimeout: task %s already expired, reporting OPERATION_TIMEOUT", task.id);
            task.actualCompleteTime = System.currentTimeMillis() / 1000L;
            task.taskStatus = "OPERATION_TIMEOUT";
            RandomCheckManager.getInstance().reportVerificationStatus(task);
            return;
        }
        FileLogger.getInstance(TAG).log("startNotificationTimeout: taskId=%s, timeoutMillis=%d", task.id, remainingMillis);
        // Reads mCurrentTask when it fires, not the task captured above, and shows the timeout
        // notification even when the field is null.
        mNotificationTimeoutRunnable = () -> {
            FileLogger.getInstance(TAG).warn("notificationTimeout: taskId=%s fired, reporting OPERATION_TIMEOUT",
                    mCurrentTask != null ? mCurrentTask.id : "null");
            if (mCurrentTask != null) {
                mCurrentTask.actualCompleteTime = System.currentTimeMillis() / 1000L;
                mCurrentTask.taskStatus = "OPERATION_TIMEOUT";
                RandomCheckManager.getInstance().reportVerificationStatus(mCurrentTask);
            }
            RandomCheckReminderDispatcher.showTimeoutNotification(XApplication.getApplication(), mCurrentTask);
        };
        // Delayed on the main looper; cancelNotificationTimeout() removes it before it fires.
        mNotificationTimeoutHandler.postDelayed(mNotificationTimeoutRunnable, remainingMillis);
    }

    /**
     * Bound to the main looper so the timeout runs on the same thread as the window callbacks.
     */
    private final Handler mNotificationTimeoutHandler = new Handler(Looper.getMainLooper());

    private void cancelNotificationTimeout() {
        if (mNotificationTimeoutRunnable != null) {
            mNotificationTimeoutHandler.removeCallbacks(mNotificationTimeoutRunnable);
            mNotificationTimeoutRunnable = null;
        }
    }
}
