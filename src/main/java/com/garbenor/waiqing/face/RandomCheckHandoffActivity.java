/*
 * Bridges a random-check countdown to face verification without showing any view of its own. The
 * launch intent carries a task id, the task's time window and the remaining countdown. The page
 * takes the manager's current task or rebuilds one from those extras, clears the pass flag and
 * opens the face camera. A pass can arrive through a one-shot event listener or through
 * onActivityResult, and mHasHandledVerifyResult stops the activity result from acting after the
 * listener has already handled it. A pass shows a result dialog and reports the task, and closing
 * the dialog finishes the page; a failure hands the remaining time to the alert page. The
 * manager's alive flag is set in onCreate and cleared in onDestroy.
 */
package com.garbenor.waiqing.face;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.FileLogger;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.LoginFinishPlugin;

/**
 * 随机抽查倒计时结束后的过渡页面（无标题、无内容视图）。
 * <p>
 * 在视觉上把"倒计时警告"衔接到"拍照验证"：
 * <ol>
 *   <li>onCreate 从 Intent 读取 taskId + remainingTime + 时间窗，并标记页面存活</li>
 *   <li>直接弹出 {@link FaceCameraActivity} 进行人脸登录校验</li>
 *   <li>登录校验通过时显示结果弹窗，弹窗关闭后结束本页</li>
 *   <li>登录校验失败时关闭过渡页，启动 {@link RandomCheckAlertActivity} 重新倒计时</li>
 * </ol>
 */
public class RandomCheckHandoffActivity extends BaseActivity {

    private static final String TAG = "RandomCheck";

    private static final String EXTRA_TASK_ID = "taskId";
    private static final String EXTRA_TASK_START_TIME = "taskStartTime";
    private static final String EXTRA_TASK_END_TIME = "taskEndTime";
    private static final String EXTRA_REMAINING_TIME = "remainingTime";

    /**
     * Used when the intent has no remaining-time extra: 15 * 60 * 1000 = 900000 ms, which fits in
     * int arithmetic before widening.
     */
    private static final long DEFAULT_COUNTDOWN_MILLIS = 15 * 60 * 1000;

    private RandomCheckTask currentTask;
    private FaceCheckResultDialog checkResultDialog;
    /**
     * Set once a camera launch has begun for the current intent, so handleIntent does not start a
     * second one; onNewIntent clears it.
     */
    private boolean mHasStartedVerify;
    /**
     * Set by whichever path handles the verify outcome first; onActivityResult ignores the camera
     * result once it is true.
     */
    private boolean mHasHandledVerifyResult;
    /**
     * Kept in a field so the same instance can be removed on the next intent and in onDestroy.
     */
    private EventManager.OnEventListener mVerifyListener;
    private long mRemainingTimeMillis = DEFAULT_COUNTDOWN_MILLIS;

    /**
     * 从后台启动过渡 Activity。
     * 先通过 PendingIntent.send() 发送，失败时退回 {@code Context.startActivity()}。
     *
     * @return true 启动成功，false 失败
     */
    public static boolean launchFromBackground(Context context, RandomCheckTask task,
                                                long remainingTimeMillis) {
        // The task must not be null, because buildLaunchIntent reads its fields before the try
        // block.
        Intent intent = buildLaunchIntent(context, task, remainingTimeMillis);
        try {
            // Request code 1 with FLAG_UPDATE_CURRENT replaces the extras of a matching pending
            // intent, so a repeated launch carries the newest task and remaining time.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            pendingIntent.send();
            FileLogger.getInstance(TAG).log(
                    "launchFromBackground: via PendingIntent.send(), taskId=%s", task.id);
            return true;
        } catch (Throwable e) {
            FileLogger.getInstance(TAG).warn(
                    "launchFromBackground: PendingIntent.send() failed: %s", e.getMessage());
            // Fallback when send() throws, for example when the pending intent was cancelled;
            // false is returned only if both routes fail.
            try {
                context.startActivity(intent);
                FileLogger.getInstance(TAG).log(
                        "launchFromBackground: via startActivity(), taskId=%s", task.id);
                return true;
            } catch (Throwable e2) {
                FileLogger.getInstance(TAG).warn(
                        "launchFromBackground: startActivity() failed: %s", e2.getMessage());
                return false;
            }
        }
    }

    static Intent buildLaunchIntent(Context context, RandomCheckTask task,
                                     long remainingTimeMillis) {
        Intent intent = new Intent(context, RandomCheckHandoffActivity.class);
        // Required because the caller's context may not be an Activity, such as a service starting
        // this page from the background.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_TASK_ID, task.id);
        intent.putExtra(EXTRA_TASK_START_TIME, task.expectedCheckStartTime);
        intent.putExtra(EXTRA_TASK_END_TIME, task.expectedCheckEndTime);
        intent.putExtra(EXTRA_REMAINING_TIME, remainingTimeMillis);
        return intent;
    }

    @Override
    protected void onInitAttribute(BaseAttribute attribute) {
        super.onInitAttribute(attribute);
        attribute.mHasTitle = false;
        // No layout is inflated; the page only hosts the camera launch and the result dialog.
        attribute.mSetContentView = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RandomCheckManager.getInstance().setCheckActivityAlive(true);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent() calls return the newest launch intent rather than the first one.
        setIntent(intent);
        dismissResultDialog();
        // Both flags are reset, otherwise handleIntent would return early and the new intent would
        // never start verification.
        mHasStartedVerify = false;
        mHasHandledVerifyResult = false;
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String taskId = intent.getStringExtra(EXTRA_TASK_ID);
        // Missing window extras fall back to 0.
        long taskStartTime = intent.getLongExtra(EXTRA_TASK_START_TIME, 0);
        long taskEndTime = intent.getLongExtra(EXTRA_TASK_END_TIME, 0);
        mRemainingTimeMillis = intent.getLongExtra(EXTRA_REMAINING_TIME, DEFAULT_COUNTDOWN_MILLIS);

        FileLogger.getInstance(TAG).log(
                "handleIntent: taskId=%s, remainingTime=%d",
                taskId, mRemainingTimeMillis);

        // The manager's task wins; the extras rebuild a task only when the manager has none and a
        // task id was sent.
        currentTask = RandomCheckManager.getInstance().getCurrentTask();
        if (currentTask == null && taskId != null) {
            currentTask = new RandomCheckTask(taskId, taskStartTime, taskEndTime);
            currentTask.hasTriggered = true;
            currentTask.hasOperated = true;
        }

        // With neither a manager task nor a task id there is nothing to verify, so the page closes
        // immediately.
        if (currentTask == null) {
            FileLogger.getInstance(TAG).log("RandomCheckHandoffActivity: no task, finishing");
            finish();
            return;
        }

        if (mHasStartedVerify) {
            return;
        }

        mHasStartedVerify = true;
        // Marks the task as acted on, so a failed status would be CHECK_FAILED rather than
        // OPERATION_TIMEOUT.
        currentTask.hasOperated = true;
        FileLogger.getInstance(TAG).log(
                "handleIntent: start face verify in handoff, taskId=%s",
                currentTask.id);

        // 标记需要验证的状态
        WQSharedPreferenceDefine.setBooleanValue("random_status_pass", false);

        // 启动人脸验证
        FaceCameraActivity.launchFaceEvent(this, LoginFinishPlugin.RANDOM_OWN_VERIFY_OK, "login", LoginFinishPlugin.RANDOM_FACE_VERIFY);

        // 注册验证成功回调
        // The listener of an earlier launch intent is removed first, so a pass is handled once.
        AndroidEventManager.getInstance().removeEventListener(LoginFinishPlugin.RANDOM_OWN_VERIFY_OK, mVerifyListener);
        // Runs at most once because it is registered with addEventListenerOnce; it records the
        // pass, pushes the judge event and shows the success dialog.
        mVerifyListener = new EventManager.OnEventListener() {
            @Override
            public void onEventRunEnd(Event event) {
                FileLogger.getInstance(TAG).log("handleIntent: face verify success callback in handoff, taskId=%s",
                        currentTask != null ? currentTask.id : "null");

                mHasHandledVerifyResult = true;
                WQSharedPreferenceDefine.setBooleanValue("random_status_pass", true);
                AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.RANDOM_JUDGE_STATUS_PASS);

                // 在过渡页上显示结果弹窗
                showCheckResultDialog(true);
            }
        };
        AndroidEventManager.getInstance().addEventListenerOnce(LoginFinishPlugin.RANDOM_OWN_VERIFY_OK, mVerifyListener);
    }

    private void showCheckResultDialog(boolean isSuccess) {
        FileLogger.getInstance(TAG).log("showCheckResultDialog: isSuccess=%b, taskId=%s",
                isSuccess, currentTask != null ? currentTask.id : "null");

        // Any earlier dialog is closed with its listener cleared first, so replacing it does not
        // finish the page.
        dismissResultDialog();

        // The dialog gets the expected start time, or 0 when there is no task.
        long taskTime = currentTask != null ? currentTask.expectedCheckStartTime : 0;
        checkResultDialog = new FaceCheckResultDialog(this, isSuccess, taskTime);
        checkResultDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface dialog) {
                // 结果确认后关闭过渡页，回到之前的页面
                finish();
            }
        });
        checkResultDialog.show();

        if (currentTask != null) {
            // Stored in seconds, for example 12345678 ms becomes 12345 s after integer division.
            currentTask.actualCompleteTime = System.currentTimeMillis() / 1000;
            // Status order is success first, then CHECK_FAILED if the user acted, otherwise
            // OPERATION_TIMEOUT.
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

    private void dismissResultDialog() {
        if (checkResultDialog != null) {
            // The listener is cleared before dismiss, so closing the dialog from code on a new
            // intent, a replacement or onDestroy does not call finish().
            checkResultDialog.setOnDismissListener(null);
            checkResultDialog.dismiss();
            checkResultDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the camera request, and only when the event listener has not already
        // handled a pass.
        if (requestCode == LoginFinishPlugin.RANDOM_FACE_VERIFY && !mHasHandledVerifyResult) {
            mHasHandledVerifyResult = true;
            // Counts as a pass only when the result is RESULT_OK, data is present and is_pass is
            // true; any other combination takes the retry path.
            boolean isPass = resultCode == Activity.RESULT_OK
                    && data != null
                    && data.getBooleanExtra("is_pass", false);
            if (isPass) {
                WQSharedPreferenceDefine.setBooleanValue("random_status_pass", true);
                AndroidEventManager.getInstance().pushEvent(LoginFinishPlugin.RANDOM_JUDGE_STATUS_PASS);
                showCheckResultDialog(true);
            } else {
                FileLogger.getInstance(TAG).log(
                        "onActivityResult: verify failed, redirecting to AlertActivity for retry, remainingTime=%d",
                        mRemainingTimeMillis);
                // 登录校验失败，启动警告页重新走验证流程
                Intent alertIntent = RandomCheckAlertActivity.buildLaunchIntent(this, currentTask, mRemainingTimeMillis);
                startActivity(alertIntent);
                // Finishing after startActivity leaves the alert page in front and removes this
                // page from the stack.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before teardown so the manager no longer sees a live check page.
        RandomCheckManager.getInstance().setCheckActivityAlive(false);
        // A pass that comes after the page is gone is not handled here.
        AndroidEventManager.getInstance().removeEventListener(LoginFinishPlugin.RANDOM_OWN_VERIFY_OK, mVerifyListener);
        // Closes any open dialog with its listener removed, so finish() is not called again during
        // destruction.
        dismissResultDialog();
        super.onDestroy();
    }
}
