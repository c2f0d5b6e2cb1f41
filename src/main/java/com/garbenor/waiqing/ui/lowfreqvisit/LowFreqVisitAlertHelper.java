/*
 * Shows a low-frequency-visit alert when an IMNotice arrives. handle moves the work to the UI
 * thread, and handleOnMain parses the notice JSON into a LowFreqVisitRemind, drops repeats by an
 * id_time key and picks the text. It then adds a tip bar to the top of the current activity's
 * window, or posts a system notification when the app is in the background or has no current
 * activity. Repeat detection uses one process-wide, insertion-ordered key set, capped at MAX_KEYS
 * and emptied only by resetForTest. Any exception during parsing or display is logged and
 * swallowed.
 */
package com.garbenor.waiqing.ui.lowfreqvisit;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMNotice;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * 客户低频预警消息收到后的展示处理类。
 *
 *  - App 在前台且能拿到当前 Activity:在窗口顶部添加一个提示条;
 *  - 否则:发送系统通知(Notification)。
 *
 * 展示字段策略:
 *  - 有 `content` → 直接展示
 *  - 无 `content` → 客户端拼文案:
 *      WUtils.getString(R.string.lowfreq_visit_alert_fmt, intervalHours)
 *
 * 去重 key:`id_time`。
 */
public final class LowFreqVisitAlertHelper {

    /**
     * Names the FileLogger instance that every log line here goes to.
     */
    private static final String LOG_NAME = "info";
    /**
     * The channel is created on first use by ensureChannel and reused after that.
     */
    private static final String CHANNEL_ID = "low_freq_visit_alert";
    /**
     * One fixed id, so each posted alert replaces the earlier one in the shade instead of adding
     * another.
     */
    private static final int NOTIFY_ID = 7959;

    /**
     * Once the set holds this many keys, the oldest key is dropped before a new one is added, so
     * it never grows past 200.
     */
    private static final int MAX_KEYS = 200;
    /**
     * LinkedHashSet keeps insertion order, so the iterator's first element is the oldest key;
     * isDuplicate also locks the set so that check, eviction and add happen as one step.
     */
    private static final Set<String> sHandledKeys = Collections.synchronizedSet(new LinkedHashSet<String>());

    private LowFreqVisitAlertHelper() {
    }

    /**
     * A null notice is ignored; everything else is deferred to the UI thread because it may add
     * views.
     */
    static void handle(final IMNotice msg) {
        if (msg == null) {
            return;
        }
        XApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                handleOnMain(msg);
            }
        });
    }

    private static void handleOnMain(IMNotice msg) {
        try {
            // mContent must be JSON object text; otherwise the JSONException is caught below and
            // the alert is dropped.
            JSONObject obj = new JSONObject(msg.mContent);
            LowFreqVisitManager.LowFreqVisitRemind remind = JsonParseUtils.buildObject(
                    LowFreqVisitManager.LowFreqVisitRemind.class, obj);
            // An id of 42 and a time of 1000 give the key "42_1000"; the key is recorded here,
            // before display, so a notice that later fails to display still counts as handled.
            String key = remind.getId() + "_" + remind.time;
            if (isDuplicate(key)) {
                return;
            }

            // content 为空时使用客户端拼接的文案
            String fallback = WUtils.getString(R.string.lowfreq_visit_alert_fmt, remind.interval_hours);
            // The server content wins when it is non-empty; otherwise the client-built string with
            // interval_hours is used.
            String text = pickAlertText(remind.content, fallback);

            boolean inBackground = LowFreqVisitManager.isAppInBackground();
            // The current activity is not looked up when the app is in the background, and a
            // foreground app with no current activity also ends up with a notification.
            Activity activity = inBackground ? null : ActivityLaunchManager.getInstance().getCurrentActivity();

            FileLogger.getInstance(LOG_NAME).log(
                    "LowFreqAlert handleOnMain: inBackground=" + inBackground
                            + ", currentActivity=" + (activity == null ? "null" : activity.getClass().getSimpleName()));
            if (activity == null) {
                showNotification(text);
            } else {
                showTopTip(activity, text);
            }
        } catch (Exception e) {
            FileLogger.getInstance(LOG_NAME).warn("低频拜访员工提醒处理失败: " + e.getMessage());
        }
    }

    private static void showTopTip(Activity activity, String text) {
        // 取最顶层的父 Activity
        while (activity.getParent() != null) {
            activity = activity.getParent();
        }
        final Activity realActivity = activity;

        // Inflated with a null root, so the layout params come only from lp below.
        final View tipView = LayoutInflater.from(realActivity).inflate(R.layout.lowfreq_visit_top_tip, null);
        TextView tvContent = (TextView) tipView.findViewById(R.id.tv_content);
        // The null checks let the tip layout omit the text or the close button.
        if (tvContent != null) {
            tvContent.setText(text);
        }
        View ivClose = tipView.findViewById(R.id.iv_close);
        if (ivClose != null) {
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close removes the tip from whatever parent it ended up in; a null parent
                    // means it is already gone.
                    ViewGroup parent = (ViewGroup) tipView.getParent();
                    if (parent != null) {
                        parent.removeView(tipView);
                    }
                }
            });
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gravity TOP pins the full-width bar to the top of the decor view's frame.
        lp.gravity = Gravity.TOP;
        View decor = realActivity.getWindow().getDecorView();
        if (decor instanceof ViewGroup) {
            ((ViewGroup) decor).addView(tipView, lp);
        } else {
            // Falls back to addContentView when the decor view is not a ViewGroup.
            realActivity.addContentView(tipView, lp);
        }
    }

    private static void showNotification(String text) {
        Context context = XApplication.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the alert is logged and skipped.
        if (nm == null) {
            FileLogger.getInstance(LOG_NAME).warn("LowFreqAlert showNotification: NotificationManager null");
            return;
        }
        // The channel must exist before notify, or the notification is not shown on Android 8 and
        // later.
        ensureChannel(nm);

        FileLogger.getInstance(LOG_NAME).log("LowFreqAlert showNotification: posting, text=" + text);

        // Falls back to a MAIN/LAUNCHER intent limited to this package when the package manager
        // returns no launch intent.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null) {
            launchIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setPackage(context.getPackageName());
        }
        // NEW_TASK is needed because the activity is started from a notification, not from an
        // activity context.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent across alerts;
        // FLAG_IMMUTABLE is required by newer Android releases.
        PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(WUtils.getString(R.string.lowfreq_visit_title))
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);

        nm.notify(NOTIFY_ID, builder.build());
    }

    private static void ensureChannel(NotificationManager nm) {
        // Creates the channel only when it is absent, so the name and importance are set once.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    WUtils.getString(R.string.lowfreq_visit_title),
                    NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
        }
    }

    static String pickAlertText(String content, String fallback) {
        // Null or "" falls back, while a blank string such as " " is non-empty and is kept as it
        // is.
        return (content == null || content.isEmpty()) ? fallback : content;
    }

    static boolean isDuplicate(String key) {
        synchronized (sHandledKeys) {
            // A repeated key returns true without moving its position, so eviction goes by first
            // insertion. For example, with 200 keys stored, a new key removes the oldest and the
            // size stays 200.
            if (sHandledKeys.contains(key)) {
                return true;
            }
            if (sHandledKeys.size() >= MAX_KEYS) {
                Iterator<String> it = sHandledKeys.iterator();
                if (it.hasNext()) {
                    it.next();
                    it.remove();
                }
            }
            sHandledKeys.add(key);
            return false;
        }
    }

    /**
     * Empties the shared key set so tests start without any handled keys.
     */
    static void resetForTest() {
        sHandledKeys.clear();
    }
}
