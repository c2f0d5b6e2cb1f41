/*
 * Posts a tappable system notification for one successful auto-punch record, which opens the
 * auto-punch message list. The body is the title name, or the on- or off-duty label when there is
 * none, followed by a shared suffix. The notification id comes from the record's timestamp. Any
 * failure while building or posting is logged and dropped.
 */
package com.garbenor.waiqing.ui.daka.autopunch;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garbenor.compat.NotificationCompat;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.ui.daka.DakaLogger;
import com.garbenor.waiqing.ui.daka.R;
import com.garbenor.waiqing.ui.daka.autopunch.message.AutoDakaMessageListActivity;
import com.garbenor.waiqing.utils.WUtils;

/**
 * 自动打卡成功通知，点击通知进入自动打卡消息列表页。
 */
public final class AutoDakaNotifier {

    private AutoDakaNotifier() {
    }

    public static void notifySuccess(AutoDakaRecord record) {
        if (record == null) return;
        Context context = XApplication.getApplication();
        // Without an application context nothing can be posted, so the call returns quietly.
        if (context == null) return;
        try {
            String title = WUtils.getString(R.string.auto_daka_msg_title);
            String classNameOrType;
            if (record.titleName != null && !record.titleName.isEmpty()) {
                classNameOrType = record.titleName;
            } else {
                // Type 1 picks the on-duty label; any other type picks the off-duty label.
                classNameOrType = WUtils.getString(record.type == 1
                        ? R.string.daka_shangban
                        : R.string.daka_xiaban);
            }
            String body = classNameOrType + WUtils.getString(R.string.auto_daka_msg_body_suffix);

            Intent intent = new Intent(context, AutoDakaMessageListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 is used for every record, so these notifications share one
            // PendingIntent that FLAG_UPDATE_CURRENT refreshes.
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                    flagImmutable() | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = NotificationCompat.buildBuilder(
                    title,
                    com.garbenor.library.R.drawable.ic_launcher,
                    body,
                    null,
                    pi)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .build();

            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The mask keeps the low 31 bits so the id is never negative, e.g. 2^31 + 5 gives 5.
            // Records with the same timestamp share an id, so the later notification replaces the
            // earlier one.
            int notifyId = (int) (record.timestamp & 0x7FFFFFFF);
            if (nm != null) {
                nm.notify(notifyId, notification);
            }
        } catch (Throwable t) {
            DakaLogger.warn("[自动打卡] 通知发布失败 " + t);
        }
    }

    private static int flagImmutable() {
        return PendingIntent.FLAG_IMMUTABLE;
    }
}
