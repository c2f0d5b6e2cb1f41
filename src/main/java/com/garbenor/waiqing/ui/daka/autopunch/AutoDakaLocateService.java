/*
 * Foreground service that stays up only while AutoDakaManager reports an active window. onCreate
 * and onStartCommand both first promote the service to foreground with the same ongoing
 * notification, and stop it if that fails. onStartCommand then checks the manager: it stops when
 * no window is active and otherwise asks to be recreated after being killed.
 */
package com.garbenor.waiqing.ui.daka.autopunch;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garbenor.compat.NotificationCompat;
import com.garbenor.waiqing.ui.daka.DakaLogger;
import com.garbenor.waiqing.ui.daka.R;
import com.garbenor.waiqing.ui.daka.autopunch.message.AutoDakaMessageListActivity;
import com.garbenor.waiqing.utils.WUtils;

/**
 * 自动打卡定位前台服务。无活跃窗口时自停。
 */
public class AutoDakaLocateService extends Service {

    /**
     * One fixed id, so the repeated startForeground calls update a single notification instead of
     * adding new ones.
     */
    private static final int NOTIF_ID = 44289;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate 也做防御性 startForeground，失败则 stopSelf
        if (!ensureForeground()) return;
        DakaLogger.log("[自动打卡] Service onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, including a sticky restart, which can arrive with a null intent;
        // the intent is never read here.
        if (!ensureForeground()) {
            // startForeground 失败 → 已经 stopSelf，返回
            return START_NOT_STICKY;
        }
        // 被 sticky 拉起但 Manager 已无活跃窗口 → 立即自停，避免空前台服务
        if (!AutoDakaManager.getInstance().hasActiveWindow()) {
            DakaLogger.warn("[自动打卡] Service 重建但无活跃窗口，自停");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Sticky only while a window is active, so a recreated service runs this check again.
        return START_STICKY;
    }

    /** 调 startForeground，成功返回 true；失败 stopSelf 并返回 false。 */
    private boolean ensureForeground() {
        try {
            startForeground(NOTIF_ID, buildOngoingNotification());
            return true;
        } catch (Throwable t) {
            DakaLogger.error("[自动打卡] Service startForeground 失败，立即自停 " + t);
            stopSelf();
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        DakaLogger.log("[自动打卡] Service onDestroy");
        super.onDestroy();
    }

    private Notification buildOngoingNotification() {
        Intent intent = new Intent(this, AutoDakaMessageListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the ongoing notification opens the auto-punch message list in a new task.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return NotificationCompat.buildBuilder(
                WUtils.getString(R.string.daka_auto_notification_title),
                com.garbenor.library.R.drawable.ic_launcher,
                WUtils.getString(R.string.daka_auto_notification_content),
                null,
                pi)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();
    }
}
