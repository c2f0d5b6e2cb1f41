/*
 * Shows a full-screen random-check alert that rings, vibrates and leads the user through a face
 * verification under a countdown. handleIntent takes the task from RandomCheckManager, or rebuilds
 * it from intent extras. It then shows the reminder dialog, or goes straight to a failed result if
 * the task's end time has passed. Starting verification registers a one-shot event listener and
 * launches face capture. A pass can arrive through that event or through onActivityResult, and
 * mHasHandledVerifyResult lets only the first one act. Pass, timeout, expiry and cancel each
 * report a taskStatus to RandomCheckManager, and closing the result dialog finishes the activity.
 */
package com.garbenor.waiqing.face;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.FileLogger;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.LoginFinishPlugin;

/**
 * 全屏 Activity：随机校验闹钟提醒页面
 * <p>
 * 闹钟触发后：全屏弹出本 Activity → 使用 FaceRandomCheckDialog 展示闹钟提醒页 → 用户点击"开始校验"
 * → 通过 FaceCameraActivity.launchFaceEvent 发起人脸识别 → 校验结果通过事件回调或 onActivityResult 判定。
 */
public class RandomCheckAlertActivity extends BaseActivity {

    /**
     * Channel name given to FileLogger for every log line written by this activity.
     */
    private static final String TAG = "RandomCheck";

    /**
     * May be the manager's shared task object, whose status fields this activity overwrites before
     * each report.
     */
    private RandomCheckTask currentTask;

    private static final String EXTRA_TASK_ID = "taskId";
    private static final String EXTRA_TASK_START_TIME = "taskStartTime";
    private static final String EXTRA_TASK_END_TIME = "taskEndTime";
    private static final String EXTRA_REMAINING_TIME = "remainingTime";
    /**
     * 15 × 60 × 1000 = 900000 ms. It is used when the intent carries no remaining time, and it
     * caps the countdown for launches built without an explicit value.
     */
    private static final long DEFAULT_COUNTDOWN_MILLIS = 15 * 60 * 1000L;

    private FaceRandomCheckDialog randomCheckDialog;
    private FaceCheckResultDialog checkResultDialog;
    private FaceXDialog dialog;
    /**
     * Held so stopAudioReminder can stop and release the player; null whenever no sound is
     * playing.
     */
    private MediaPlayer mediaPlayer;
    private Vibrator mVibrator;
    /**
     * Set once a pass, or a countdown timeout, has been acted on, so a late event callback or
     * activity result cannot show a second result dialog.
     */
    private boolean mHasHandledVerifyResult;
    /**
     * Kept so the listener can be removed on failure, timeout, destroy or a new attempt; a stale
     * one would otherwise fire on a later verify event.
     */
    private EventManager.OnEventListener mVerifyListener;

    /**
     * Countdown length handed to FaceRandomCheckDialog, already clamped to the time left before
     * the task's end.
     */
    private long mRemainingTimeMillis = DEFAULT_COUNTDOWN_MILLIS;

    /**
     * Tries PendingIntent.send first and falls back to startActivity if it throws. Returns true as
     * soon as one call returns without throwing, false if both fail. Request code 0 with
     * FLAG_UPDATE_CURRENT makes repeated calls update the extras of one PendingIntent rather than
     * create new ones.
     */
    public static boolean launchForeground(Context context, RandomCheckTask task) {
        Intent starter = buildLaunchIntent(context, task);
        try {
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    starter,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent.send();
            FileLogger.getInstance(TAG).log("launchForeground: via PendingIntent.send(), taskId=%s", task.id);
            return true;
        } catch (Throwable e) {
            FileLogger.getInstance(TAG).warn("launchForeground: PendingIntent.send() failed: %s", e.getMessage());
        }

        try {
            context.startActivity(starter);
            FileLogger.getInstance(TAG).log("launchForeground: via startActivity(), taskId=%s", task.id);
            return true;
        } catch (Throwable e) {
            FileLogger.getInstance(TAG).warn("launchForeground: startActivity() failed: %s", e.getMessage());
        }

        return false;
    }

    /**
     * Uses the default 15-minute countdown; handleIntent later shortens it to the task's actual
     * time left.
     */
    static Intent buildLaunchIntent(Context context, RandomCheckTask task) {
        return buildLaunchIntent(context, task, DEFAULT_COUNTDOWN_MILLIS);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as a receiver or
     * service. Start and end times are epoch seconds, matching the seconds comparison in
     * handleIntent.
     */
    static Intent buildLaunchIntent(Context context, RandomCheckTask task, long remainingTimeMillis) {
        Intent intent = new Intent(context, RandomCheckAlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_TASK_ID, task.id);
        intent.putExtra(EXTRA_TASK_START_TIME, task.expectedCheckStartTime);
        intent.putExtra(EXTRA_TASK_END_TIME, task.expectedCheckEndTime);
        intent.putExtra(EXTRA_REMAINING_TIME, remainingTimeMillis);
        return intent;
    }

    @Override
    protected void onInitAttribute(BaseAttribute baseAttribute) {
        super.onInitAttribute(baseAttribute);
        baseAttribute.mHasTitle = false;
        baseAttribute.mSetContentView = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marked alive before the intent is handled; onDestroy clears the flag again.
        RandomCheckManager.getInstance().setCheckActivityAlive(true);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        FileLogger.getInstance(TAG).log("RandomCheckAlertActivity onNewIntent");
        releaseDialogs();
        stopAudioReminder();
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String taskId = intent.getStringExtra(EXTRA_TASK_ID);
        long startTime = intent.getLongExtra(EXTRA_TASK_START_TIME, 0);
        long endTime = intent.getLongExtra(EXTRA_TASK_END_TIME, 0);
        long remainingTime = intent.getLongExtra(EXTRA_REMAINING_TIME, DEFAULT_COUNTDOWN_MILLIS);

        // The manager's current task wins; the extras are only used when the manager has none.
        currentTask = RandomCheckManager.getInstance().getCurrentTask();
        if (currentTask == null && taskId != null) {
            currentTask = new RandomCheckTask(taskId, startTime, endTime);
            currentTask.hasTriggered = true;
        }

        if (currentTask == null) {
            FileLogger.getInstance(TAG).log("RandomCheckAlertActivity: no task, finishing");
            finish();
            return;
        }

        // End times are in seconds, so the current time is converted before taking the difference.
        long nowSeconds = System.currentTimeMillis() / 1000;
        long expireDelta = currentTask.expectedCheckEndTime - nowSeconds;
        // An expired task skips the reminder and sound entirely. Its status becomes
        // OPERATION_TIMEOUT, or CHECK_FAILED if hasOperated was already set.
        if (expireDelta <= 0) {
            FileLogger.getInstance(TAG).warn(
                    "RandomCheckAlertActivity: task %s expired, endTime=%d, now=%d",
                    currentTask.id, currentTask.expectedCheckEndTime, nowSeconds);
            RandomCheckBackgroundReminderController.getInstance().dismissAll();
            showCheckResultDialog(false);
            return;
        }

        // Example: remainingTime 900000 ms and end 300 s from now gives min(900000, 300000) =
        // 300000 ms.
        mRemainingTimeMillis = Math.min(remainingTime, expireDelta * 1000L);

        FileLogger.getInstance(TAG).log("RandomCheckAlertActivity: showing dialog for task %s, remainingTime=%d",
                currentTask.id, mRemainingTimeMillis);

        // Any background reminders are cleared because this screen now takes over alerting.
        RandomCheckBackgroundReminderController.getInstance().dismissAll();
        startAudioReminder();
        showRandomCheckDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fallback path: the face screen's result is used if the RANDOM_OWN_VERIFY_OK event has
        // not already produced a pass.
        if (requestCode == LoginFinishPlugin.RANDOM_FACE_VERIFY) {
            if (mHasHandledVerifyResult) {
                return;
            }

            // A pass needs RESULT_OK, non-null data and an is_pass extra of true; a missing extra
            // counts as a failure.
            boolean pass = resultCode == RESULT_OK && data != null
                    && data.getBooleanExtra("is_pass", false);

            if (pass) {
                mHasHandledVerifyResult = true;
                FileLogger.getInstance(TAG).log("onActivityResult: face verify pass (fallback), taskId=%s",
                        currentTask != null ? currentTask.id : "null");

                // The event listener is dropped so a matching event arriving later cannot act a
                // second time.
                if (mVerifyListener != null) {
                    AndroidEventManager.getInstance().removeEventListener(
                            LoginFinishPlugin.RANDOM_OWN_VERIFY_OK, mVerifyListener);
                    mVerifyListener = null;
                }

                if (randomCheckDialog != null) {
                    randomCheckDialog.dismiss();
                }
                WQSharedPreferenceDefine.setBooleanValue("random_status_pass", true);
                AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.RANDOM_JUDGE_STATUS_PASS);
                showCheckResultDialog(true);
            } else {
                // Here only the listener is removed, and no status is reported or result dialog
                // shown. mHasHandledVerifyResult stays false, so a later attempt can still pass.
                FileLogger.getInstance(TAG).log("onActivityResult: face verify failed, cleaning listener, taskId=%s",
                        currentTask != null ? currentTask.id : "null");
                if (mVerifyListener != null) {
                    AndroidEventManager.getInstance().removeEventListener(
                            LoginFinishPlugin.RANDOM_OWN_VERIFY_OK, mVerifyListener);
                    mVerifyListener = null;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        FileLogger.getInstance(TAG).log("RandomCheckAlertActivity onDestroy");
        // Cleared first, and the listener removed, so neither outlives this instance.
        RandomCheckManager.getInstance().setCheckActivityAlive(false);
        if (mVerifyListener != null) {
            AndroidEventManager.getInstance().removeEventListener(
                    LoginFinishPlugin.RANDOM_OWN_VERIFY_OK, mVerifyListener);
            mVerifyListener = null;
        }
        stopAudioReminder();
        releaseDialogs();
        super.onDestroy();
    }

    /**
     * The result dialog's dismiss listener is cleared before dismissing it, so releasing dialogs
     * in onNewIntent does not trigger finish().
     */
    private void releaseDialogs() {
        if (randomCheckDialog != null) {
            randomCheckDialog.cancelCountdown();
            randomCheckDialog.dismiss();
            randomCheckDialog = null;
        }
        if (checkResultDialog != null) {
            checkResultDialog.setOnDismissListener(null);
            checkResultDialog.dismiss();
            checkResultDialog = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showRandomCheckDialog() {
        // 新的随机校验开始时，默认标记为未通过
        WQSharedPreferenceDefine.setBooleanValue("random_status_pass", false);

        if (checkResultDialog != null && checkResultDialog.isShowing()) {
            checkResultDialog.dismiss();
        }

        if (currentTask != null) {
            currentTask.actualCompleteTime = System.currentTimeMillis() / 1000;
            currentTask.taskStatus = "IN_PROCESS";
            RandomCheckManager.getInstance().reportVerificationStatus(currentTask);
        }

        long expectedCheckStartSeconds = currentTask != null ? currentTask.expectedCheckStartTime : 0;
        randomCheckDialog = new FaceRandomCheckDialog(
                this, mRemainingTimeMillis, expectedCheckStartSeconds);
        // BUTTON_POSITIVE starts verification, BUTTON_NEGATIVE asks to confirm cancelling, and
        // BUTTON_NEUTRAL is the countdown running out.
        randomCheckDialog.setListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    FileLogger.getInstance(TAG).log(
                            "showRandomCheckDialog: user clicked start verification, taskId=%s",
                            currentTask != null ? currentTask.id : "null");

                    if (currentTask != null) {
                        // hasOperated decides whether a later failure is reported as CHECK_FAILED
                        // or OPERATION_TIMEOUT.
                        currentTask.hasOperated = true;
                    }

                    // 清理可能存在的旧监听
                    mHasHandledVerifyResult = false;
                    if (mVerifyListener != null) {
                        AndroidEventManager.getInstance().removeEventListener(
                                LoginFinishPlugin.RANDOM_OWN_VERIFY_OK, mVerifyListener);
                    }
                    // 使用 Activity 级别的事件监听
                    mVerifyListener = new EventManager.OnEventListener() {
                        @Override
                        public void onEventRunEnd(Event event) {
                            // Guards against the onActivityResult fallback having already handled
                            // the pass.
                            if (mHasHandledVerifyResult) {
                                return;
                            }
                            mHasHandledVerifyResult = true;
                            mVerifyListener = null;
                            FileLogger.getInstance(TAG).log("showRandomCheckDialog: face verify event callback, taskId=%s",
                                    currentTask != null ? currentTask.id : "null");
                            if (randomCheckDialog != null) {
                                randomCheckDialog.dismiss();
                            }
                            WQSharedPreferenceDefine.setBooleanValue("random_status_pass", true);
                            AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.RANDOM_JUDGE_STATUS_PASS);
                            showCheckResultDialog(true);
                        }
                    };
                    // Registered before the face screen launches so the verify event cannot be
                    // missed; it is removed after its first delivery.
                    AndroidEventManager.getInstance().addEventListenerOnce(
                            LoginFinishPlugin.RANDOM_OWN_VERIFY_OK, mVerifyListener);
                    // The same event id and request code are what the listener and
                    // onActivityResult match against.
                    FaceCameraActivity.launchFaceEvent(
                            RandomCheckAlertActivity.this,
                            LoginFinishPlugin.RANDOM_OWN_VERIFY_OK,
                            "login",
                            LoginFinishPlugin.RANDOM_FACE_VERIFY);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    FileLogger.getInstance(TAG).log("showRandomCheckDialog: user clicked cancel");
                    // The reminder dialog is only dismissed, not released, so "continue" in the
                    // confirmation can show it again.
                    if (randomCheckDialog != null) {
                        randomCheckDialog.dismiss();
                    }
                    showCancelRandomDialog();
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    // The flag is set before cleanup so a verify pass arriving after the timeout
                    // is ignored.
                    mHasHandledVerifyResult = true;
                    if (mVerifyListener != null) {
                        AndroidEventManager.getInstance().removeEventListener(
                                LoginFinishPlugin.RANDOM_OWN_VERIFY_OK, mVerifyListener);
                        mVerifyListener = null;
                    }
                    FileLogger.getInstance(TAG).log("showRandomCheckDialog: countdown timeout, taskId=%s",
                            currentTask != null ? currentTask.id : "null");
                    if (randomCheckDialog != null) {
                        randomCheckDialog.dismiss();
                    }
                    showCheckResultDialog(false);
                }
            }
        });
        FileLogger.getInstance(TAG).log("showRandomCheckDialog: dialog shown, remainingTime=%d",
                mRemainingTimeMillis);
        randomCheckDialog.show();
    }

    /**
     * Stops the countdown and the sound, and replaces any earlier result dialog. Dismissing the
     * new one finishes the activity.
     */
    private void showCheckResultDialog(boolean isSuccess) {
        FileLogger.getInstance(TAG).log("showCheckResultDialog: isSuccess=%b, taskId=%s",
                isSuccess, currentTask != null ? currentTask.id : "null");
        if (randomCheckDialog != null) {
            randomCheckDialog.cancelCountdown();
        }
        stopAudioReminder();
        if (checkResultDialog != null) {
            checkResultDialog.dismiss();
        }

        long expectedCheckStartSeconds = currentTask != null ? currentTask.expectedCheckStartTime : 0;
        checkResultDialog = new FaceCheckResultDialog(this, isSuccess, expectedCheckStartSeconds);
        checkResultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FileLogger.getInstance(TAG).log("showCheckResultDialog: result dialog dismissed, finishing activity");
                finish();
            }
        });
        checkResultDialog.show();

        // Success gives FINISHED; failure after the user tapped start gives CHECK_FAILED; failure
        // without any attempt gives OPERATION_TIMEOUT.
        if (currentTask != null) {
            currentTask.actualCompleteTime = System.currentTimeMillis() / 1000;
            if (isSuccess) {
                currentTask.taskStatus = "FINISHED";
            } else if (currentTask.hasOperated) {
                currentTask.taskStatus = "CHECK_FAILED";
            } else {
                currentTask.taskStatus = "OPERATION_TIMEOUT";
            }
            RandomCheckManager.getInstance().reportVerificationStatus(currentTask);
        }
    }

    /**
     * Asks the user to confirm cancelling. Continuing re-shows the reminder dialog; confirming
     * reports CANCELLED and finishes.
     */
    private void showCancelRandomDialog() {
        FileLogger.getInstance(TAG).log("showCancelRandomDialog: taskId=%s", currentTask != null ? currentTask.id : "null");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new FaceXDialog(this);
        dialog.setTitle(R.string.face_random_check_cancel_title);
        dialog.setMessage(R.string.face_random_check_cancel_message);
        dialog.setPositiveButton(
                getString(R.string.face_continue_verify),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog2, int which2) {
                        // This uses the dialog field, not the dialog2 parameter, to close the
                        // confirmation.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (randomCheckDialog != null && !randomCheckDialog.isShowing()) {
                            randomCheckDialog.show();
                        }
                    }
                });
        dialog.setNegativeButton(
                getString(R.string.face_cancel_verify),
                0xFFFF0000,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog2, int which2) {
                        FileLogger.getInstance(TAG).log("showCancelRandomDialog: user confirmed cancel, taskId=%s",
                                currentTask != null ? currentTask.id : "null");
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Countdown and sound are stopped before CANCELLED is reported, so neither
                        // continues while the activity finishes.
                        if (randomCheckDialog != null) {
                            randomCheckDialog.cancelCountdown();
                        }
                        stopAudioReminder();
                        if (currentTask != null) {
                            currentTask.actualCompleteTime = System.currentTimeMillis() / 1000;
                            currentTask.taskStatus = "CANCELLED";
                            RandomCheckManager.getInstance().reportVerificationStatus(currentTask);
                        }
                        finish();
                    }
                });
        dialog.show();
    }

    /**
     * Any earlier player is stopped first, so only one loop plays. The bundled sound is tried
     * first. Any exception during setup releases the player and vibration again.
     */
    private void startAudioReminder() {
        FileLogger.getInstance(TAG).log("startAudioReminder");
        try {
            stopAudioReminder();
            mediaPlayer = MediaPlayer.create(this, R.raw.random_check);
            // MediaPlayer.create returns null when it cannot create a player, which triggers the
            // fallback to the default notification sound.
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            } else {
                // 如果自定义音频资源不存在，则降级为系统默认通知音
                Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                AudioAttributes audioAttrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                mediaPlayer.setAudioAttributes(audioAttrs);
                mediaPlayer.setDataSource(this, notificationUri);
                mediaPlayer.setLooping(true);
                // Synchronous prepare is required after setDataSource before start can be called.
                mediaPlayer.prepare();
                mediaPlayer.start();
            }

            // Vibration starts only if audio setup did not throw.
            startVibration();
        } catch (Exception e) {
            FileLogger.getInstance(TAG).warn("startAudioReminder failed: %s", e.getMessage());
            stopAudioReminder();
        }
    }

    /**
     * Repeated calls are harmless, since null checks turn later calls into no-ops. Vibration is
     * stopped even if releasing the player throws.
     */
    private void stopAudioReminder() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            FileLogger.getInstance(TAG).warn("stopAudioReminder failed: %s", e.getMessage());
        }
        stopVibration();
    }

    private void startVibration() {
        try {
            stopVibration();
            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (mVibrator == null) {
                return;
            }
            // The pattern waits 0 ms, vibrates 1000 ms, then pauses 500 ms; repeat index 0 loops
            // it until cancel.
            long[] pattern = { 0, 1000, 500 };
            VibrationEffect effect = VibrationEffect.createWaveform(pattern, 0);
            mVibrator.vibrate(effect);
        } catch (Throwable e) {
            FileLogger.getInstance(TAG).warn("startVibration failed: %s", e.getMessage());
        }
    }

    /**
     * Cancels the vibration and drops the reference; startVibration fetches the service again.
     */
    private void stopVibration() {
        try {
            if (mVibrator != null) {
                mVibrator.cancel();
                mVibrator = null;
            }
        } catch (Throwable e) {
            FileLogger.getInstance(TAG).warn("stopVibration failed: %s", e.getMessage());
        }
    }
}
