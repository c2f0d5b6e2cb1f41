/*
 * Turns an incoming setup-helper remind into either a blocking modal or a system notification.
 * Both the IM message parsing here and the IM notice path in SetupHelperReminderManager feed
 * handleRemindPayload. It drops the remind if the send time is on another day, if the payload is
 * empty, or if the JSON lacks message_type SETUP_HELPER_REMIND together with
 * from_setup_assistant_notification "true". In the background it posts a notification. In the
 * foreground it runs the full check on a background thread: if items remain and a foreground
 * activity is known, it shows the modal on the UI thread, and otherwise it posts the notification.
 * Tapping the notification opens StartActivity with extras that mark it as a setup-assistant
 * remind.
 */
package com.garbenor.waiqing.setupassistant;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garbenor.compat.NotificationCompat;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.im.MessageTypeProcessor;
import com.garbenor.im.XMessage;
import com.garbenor.utils.DateUtils;
import com.garbenor.waiqing.activity.StartActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public class SetupHelperRemindMessageTypeProcessor implements MessageTypeProcessor {

    /**
     * Serves as both the notification id and the PendingIntent request code, so a new remind
     * replaces the previous notification and its intent extras. It differs from the 81081 used in
     * SetupHelperReminderManager.
     */
    private static final int NOTIFICATION_ID = 81082;

    @Override
    public void onParseReceiveAttribute(final XMessage message, Message msg, Message.Body body) {
        // The payload attribute is preferred, and the plain body text is used when it is missing
        // or empty. A null message gives send time 0, which the staleness check never treats as
        // stale.
        String payload = body != null && body.attributes != null
                ? body.attributes.getAttributeValue("payload") : null;
        handleRemindPayload(
                TextUtils.isEmpty(payload) && body != null ? body.getMessage() : payload,
                message != null ? message.getSendTime() : 0);
    }

    public static void handleRemindPayload(String payload, long sendTime) {
        try {

            long now = XApplication.getFixSystemTime();
            if (isSendTimeStale(sendTime, now)) {
                SetupHelperLogger.getInstance().warn(
                        "im remind: stale message sendTime=" + sendTime
                                + " now=" + now + ", drop");
                return;
            }
            if (TextUtils.isEmpty(payload)) {
                SetupHelperLogger.getInstance().warn("im remind: empty payload, drop");
                return;
            }
            // Malformed JSON throws here. The outer catch only logs it, so a bad payload is
            // dropped silently.
            JSONObject json = new JSONObject(payload);
            String messageType = json.optString("message_type", "");
            if (!"SETUP_HELPER_REMIND".equals(messageType)) {
                SetupHelperLogger.getInstance().warn(
                        "im remind: message_type mismatch=" + messageType + ", drop");
                return;
            }

            String fromSetupAssistantNotification = json.optString("from_setup_assistant_notification", "");
            // optString turns a JSON boolean true into "true" as well, so both the string and the
            // boolean pass. Any other value, or a missing key, drops the remind.
            if (!"true".equals(fromSetupAssistantNotification)) {
                SetupHelperLogger.getInstance().warn(
                        "im remind: from_setup_assistant_notification=" + fromSetupAssistantNotification + ", drop");
                return;
            }
            final String title = json.optString("title", "");
            final String content = json.optString("content", "");
            final Context appCtx = XApplication.getApplication();
            if (appCtx == null) {
                return;
            }
            boolean inBg = IMKernel.isInBackground(appCtx);
            SetupHelperLogger.getInstance().log("im remind received inBackground=" + inBg);
            if (inBg) {

                postSystemNotification(appCtx, title, content);
            } else {

                // runFullCheck runs off the UI thread. Only showing the modal is moved back onto
                // it.
                XApplication.runOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int unreadCount = SetupHelperBlockingManager.getInstance().runFullCheck();
                            // A count of zero or less means nothing is left to do, so the remind
                            // ends here without any UI.
                            if (unreadCount <= 0) {
                                SetupHelperLogger.getInstance().log(
                                        "im remind: foreground but all done, silent");
                                return;
                            }
                            final Activity top = SetupHelperBlockingManager.getInstance()
                                    .getCurrentForegroundActivity();
                            // With no known foreground activity, the system notification is used
                            // instead, so the remind still reaches the user.
                            if (top != null) {
                                XApplication.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SetupHelperBlockingManager.getInstance().showBlockingModal(
                                                top, content);
                                    }
                                });
                            } else {
                                postSystemNotification(appCtx, title, content);
                            }
                        } catch (Exception e) {
                            SetupHelperLogger.getInstance().warn(
                                    "im remind foreground handle failed: " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            SetupHelperLogger.getInstance().warn("im remind parse failed: " + e.getMessage());
        }
    }

    // A message sent on a different day than now is considered stale
    static boolean isSendTimeStale(long sendTime, long now) {
        // An unknown send time (0 or negative) counts as fresh, so reminds without a timestamp are
        // still handled.
        if (sendTime <= 0) {
            return false;
        }
        return !DateUtils.isDateDayEqual(sendTime, now);
    }

    private static void postSystemNotification(Context ctx, String title, String content) {
        try {
            Intent intent = new Intent(ctx, StartActivity.class);
            // NEW_TASK is required because ctx is the application context rather than an activity.
            // CLEAR_TOP drops any activities above an existing StartActivity in its task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(SetupHelperReminderManager.EXTRA_FROM_SETUP_ASSISTANT_NOTIFICATION, "true");
            intent.putExtra(SetupHelperReminderManager.EXTRA_MESSAGE_TYPE,
                    SetupHelperReminderManager.MESSAGE_TYPE_SETUP_HELPER_REMIND);
            // The content extra is added only when non-empty. The other extras use the
            // SetupHelperReminderManager constants.
            if (!TextUtils.isEmpty(content)) {
                intent.putExtra(SetupHelperReminderManager.EXTRA_REMIND_CONTENT, content);
            }
            // FLAG_IMMUTABLE is required when targeting Android 12 or higher. FLAG_UPDATE_CURRENT
            // swaps in this intent's extras when a PendingIntent with the same request code
            // already exists.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    ctx, NOTIFICATION_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // An empty title or content falls back to string resources for the notification only.
            // The modal path above receives content exactly as parsed.
            String finalTitle = TextUtils.isEmpty(title)
                    ? WUtils.getString(R.string.setup_helper_admin_remind_default_title)
                    : title;
            String finalContent = TextUtils.isEmpty(content)
                    ? WUtils.getString(R.string.setup_helper_admin_remind_default_content)
                    : content;
            Notification.Builder builder = NotificationCompat.buildBuilder(
                    finalTitle, com.garbenor.library.R.drawable.ic_launcher, finalContent, "", pendingIntent);
            builder.setOngoing(false);
            // Auto-cancel removes the notification once it is tapped.
            builder.setAutoCancel(true);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(NOTIFICATION_ID, builder.getNotification());
                SetupHelperLogger.getInstance().log("im remind notification posted");
            }
        } catch (Exception e) {
            SetupHelperLogger.getInstance().warn("post im remind notification failed: " + e.getMessage());
        }
    }

    @Override
    public void onBuildSendXmlAttribute(Message msg, XMessage message, Message.Body body) {

    }
}
