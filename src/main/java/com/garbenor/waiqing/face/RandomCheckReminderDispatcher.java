/*
 * Decides how a fired random check reaches the user. It vibrates first on every dispatch. In the
 * foreground it then tries the alert activity and falls back to a notification. In the background
 * it hands the task to the background reminder controller. Both notification builders post to one
 * high-importance channel under one fixed id, so a timeout notice replaces an earlier reminder
 * still on screen. The task may be null throughout, and each log call prints "null" in place of
 * its id.
 */
package com.garbenor.waiqing.face;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.garbenor.core.FileLogger;
import com.garbenor.im.IMKernel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RandomCheckReminderDispatcher {

    private static final String TAG = "RandomCheck";
    /**
     * Shared by the reminder and the timeout notification, so posting either one replaces the
     * other rather than stacking.
     */
    static final int NOTIFICATION_ID = 10086;
    private static final String CHANNEL_ID = "random_check_channel";

    /**
     * Vibration runs before the foreground check, so both the foreground path and the background
     * path vibrate; the foreground path returns early, so the background controller is reached
     * only when the app is not in the foreground.
     */
    public static void dispatch(Context context, RandomCheckTask task) {
        boolean foreground = isAppInForeground(context);
        FileLogger.getInstance(TAG).log("dispatch: taskId=%s isForeground=%s",
                task != null ? task.id : "null", foreground);

        triggerVibration(context);

        if (foreground) {
            boolean launched = RandomCheckAlertActivity.launchForeground(context, task);
            FileLogger.getInstance(TAG).log("dispatch: launchForeground=%s taskId=%s",
                    launched, task != null ? task.id : "null");
            // A false result from the alert activity launch still leaves the user a tappable
            // notification.
            if (!launched) {
                showNotification(context, task);
            }
            return;
        }

        FileLogger.getInstance(TAG).log("dispatch: enter background controller, taskId=%s",
                task != null ? task.id : "null");
        RandomCheckBackgroundReminderController.getInstance().show(context, task);
    }

    private static boolean isAppInForeground(Context context) {
        boolean foreground = IMKernel.getInstance().isFoceground();
        FileLogger.getInstance(TAG).log("isAppInForeground: %s", foreground);
        return foreground;
    }

    /**
     * Fallback entry for when the background reminder cannot open its screen; it falls back to the
     * same notification as a failed foreground launch.
     */
    static void onBackgroundLaunchFailed(Context context, RandomCheckTask task) {
        FileLogger.getInstance(TAG).warn("onBackgroundLaunchFailed: taskId=%s",
                task != null ? task.id : "null");
        showNotification(context, task);
    }

    /**
     * One-second one-shot vibration at the default amplitude. Any Throwable, for example from a
     * missing vibrator permission, is only logged, so dispatch goes on to the alert or
     * notification.
     */
    static void triggerVibration(Context context) {
        try {
            Vibrator vibrator =
                    (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null) {
                return;
            }
            vibrator.vibrate(VibrationEffect.createOneShot(
                    1000L, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (Throwable e) {
            FileLogger.getInstance(TAG).warn("triggerVibration failed: %s", e.getMessage());
        }
    }

    /**
     * expectedCheckStartTime is in seconds and Date wants milliseconds, hence the factor of 1000;
     * for example, 90 becomes 90,000 ms and is shown as a local HH:mm. A null task or a start of 0
     * or below gives "", which the callers read as "use the title without a time".
     */
    static String formatTaskStartTime(RandomCheckTask task) {
        if (task == null || task.expectedCheckStartTime <= 0) {
            return "";
        }
        return new SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(new Date(task.expectedCheckStartTime * 1000L));
    }

    /**
     * Called before every notification; re-creating a channel whose id already exists keeps the
     * existing channel, so repeating this is harmless.
     */
    private static void ensureNotificationChannel(Context context,
                                                  NotificationManager nm) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.face_random_check_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(channel);
    }

    static void showNotification(Context context, RandomCheckTask task) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
            ensureNotificationChannel(context, nm);
            // The manager's pending-launch flag is set before the intent and notification are
            // built.
            RandomCheckManager.getInstance().setPendingNotificationLaunch(true);

            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            // Some packages have no launcher entry, so a MAIN/LAUNCHER intent limited to this
            // package is built by hand.
            if (launchIntent == null) {
                launchIntent = new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(context.getPackageName());
            }
            // The activity is started from a PendingIntent outside any existing task, so it needs
            // its own task.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT means each new reminder refreshes the same
            // PendingIntent instead of adding one; FLAG_IMMUTABLE is required for PendingIntents
            // on recent Android versions.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String timeLabel = formatTaskStartTime(task);
            String title = timeLabel.isEmpty()
                    ? context.getString(R.string.face_random_check_notify_title)
                    : context.getString(R.string.face_random_check_notify_title_with_time,
                    timeLabel);

            Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.default_ptr_rotate)
                    .setContentTitle(title)
                    .setContentText(context.getString(R.string.face_random_check_window_message))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();

            nm.notify(NOTIFICATION_ID, notification);
            FileLogger.getInstance(TAG).log("showNotification: taskId=%s, title=%s",
                    task != null ? task.id : "null", title);
        } catch (Throwable e) {
            FileLogger.getInstance(TAG).warn("showNotification failed: %s", e.getMessage());
        }
    }

    /**
     * Unlike the reminder, this notice has no content intent and does not touch the manager's
     * pending-launch flag.
     */
    static void showTimeoutNotification(Context context, RandomCheckTask task) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
            ensureNotificationChannel(context, nm);
            String timeLabel = formatTaskStartTime(task);
            String title = timeLabel.isEmpty()
                    ? context.getString(R.string.face_random_check_timeout_title)
                    : context.getString(R.string.face_random_check_timeout_title_with_time,
                    timeLabel);

            Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.default_ptr_rotate)
                    .setContentTitle(title)
                    .setContentText(context.getString(R.string.face_random_check_timeout_message))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .build();

            nm.notify(NOTIFICATION_ID, notification);
            FileLogger.getInstance(TAG).log("showTimeoutNotification: taskId=%s, title=%s",
                    task != null ? task.id : "null", title);
        } catch (Throwable e) {
            FileLogger.getInstance(TAG).warn("showTimeoutNotification failed: %s",
                    e.getMessage());
        }
    }
}
