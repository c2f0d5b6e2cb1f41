/*
 * Handles low-frequency-visit IM notices by showing them under one fixed recent-chat entry and by
 * posting status-bar notifications. Alert-type notices go to LowFreqVisitAlertHelper. Notice-type
 * notices, when the push setting allows them, are parsed into a LowFreqVisitRemind and saved to
 * XDB with a marker row. Each is then wrapped in a synthetic XMessage and raised as a
 * HandleRecentChat event. handleRecentChat copies the message's boolean ext object into the chat's
 * RemarkInfo.needNotify, which processAloneNotify reads to decide whether to notify. A
 * started-activity counter, fed by lifecycle callbacks, decides whether an extra system
 * notification is posted, and both notification paths share NOTIFY_ID.
 */
package com.garbenor.waiqing.ui.lowfreqvisit;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.EventCode;
import com.garbenor.core.FileLogger;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.im.IMConfigManager;
import com.garbenor.im.IMNotice;
import com.garbenor.im.IMNoticePlugin;
import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.RecentChat;
import com.garbenor.im.recentchat.RecentChatLaunchPlugin;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.im.recentchat.XMessageRecentChatProvider;
import com.garbenor.im.ui.IMGlobalSetting;
import com.garbenor.im.ui.LocalAvatar;
import com.garbenor.im.ui.StatusBarAloneNotifyPlugin;
import com.garbenor.im.ui.StatusBarManager;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.activity.main.MainActivityNewIntentHandler;
import com.garbenor.waiqing.im.RemarkInfo;
import com.garbenor.waiqing.im.SimpleMessageNotifyProvider;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import org.json.JSONObject;

public class LowFreqVisitManager implements IMNoticePlugin, RecentChatLaunchPlugin,
        StatusBarAloneNotifyPlugin, RecentChatManager.HandleRecentChat, MainActivityNewIntentHandler {

    /**
     * Matched against IMNotice.mType: alert notices are delegated, while notice-type ones become
     * recent-chat messages.
     */
    static final String TYPE_NOTICE = "low_freq_visit_notice";
    static final String TYPE_ALERT  = "low_freq_visit_alert";

    /**
     * One id serves as the recent-chat id, the sender id of the synthetic message and the "id"
     * value matched in MainActivity's jump bundle.
     */
    public  static final String RecentChatId          = "lowFreqVisit";
    /**
     * The same key feeds the per-message notify provider and the isNotify gate in
     * onHandleIMNotice, so turning it off suppresses notice-type handling entirely.
     */
    private static final String LowFreqVisitPushKey   = "push_low_freq_visit";
    private static final String NOTIFY_CHANNEL_ID     = "low_freq_visit_notice";

    /**
     * Created eagerly, so the registrations in the constructor run the first time this class is
     * touched, not when getInstance is first called.
     */
    private static LowFreqVisitManager instance = new LowFreqVisitManager();

    /**
     * Draws the next value from StatusBarManager's shared counter once, at class load, so this
     * manager's notifications do not collide with other ids drawn from that counter.
     */
    private static final int NOTIFY_ID = StatusBarManager.NOTIFY_ID++;
    private NotificationManager mNotificationManager;

    // used to detect foreground/background state for the push notification path
    private static volatile int sStartedActivityCount = 0;

    public static LowFreqVisitManager getInstance() {
        return instance;
    }

    /**
     * Registers the fixed recent-chat id, its avatar and its notify provider, then hooks lifecycle
     * callbacks; the singleton guarantees all of this happens once per process.
     */
    private LowFreqVisitManager() {
        RecentChatManager.getInstance().registerConstantId(RecentChatId);
        LocalAvatar.registerAvatarResId(RecentChatId, R.drawable.default2_avatar_lowfreq_visit);
        XMessageRecentChatProvider.registerMessageNotifyProvider(
                RecentChatId, new SimpleMessageNotifyProvider(LowFreqVisitPushKey));

        mNotificationManager = (NotificationManager) XApplication.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        XApplication.getApplication().registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity a, Bundle s) {}
                    @Override
                    public void onActivityStarted(Activity a) { sStartedActivityCount++; }
                    @Override
                    public void onActivityResumed(Activity a) {}
                    @Override
                    public void onActivityPaused(Activity a) {}
                    @Override
                    public void onActivityStopped(Activity a) {
                        // The guard keeps the count from going negative when a stop arrives
                        // without a counted start, for example for an activity started before
                        // these callbacks were registered.
                        if (sStartedActivityCount > 0) sStartedActivityCount--;
                    }
                    @Override
                    public void onActivitySaveInstanceState(Activity a, Bundle o) {}
                    @Override
                    public void onActivityDestroyed(Activity a) {}
                });
    }

    /** True when no application Activity is currently started (app is in background). */
    public static boolean isAppInBackground() {
        // Also true before any activity has started, such as when a notice arrives in a process
        // with no UI.
        return sStartedActivityCount == 0;
    }

    @Override
    public void onHandleIMNotice(IMNotice notice) {
        if (notice == null) {
            return;
        }
        FileLogger.getInstance("info").log(
                "LowFreqVisit onHandleIMNotice: type=" + notice.mType +
                ", subType=" + notice.mSubType);
        // Alerts are handled regardless of the push setting; only notice-type handling checks
        // isNotify.
        if (TYPE_ALERT.equals(notice.mType)) {
            LowFreqVisitAlertHelper.handle(notice);
        } else if (TYPE_NOTICE.equals(notice.mType)
                && IMConfigManager.getInstance().isNotify(LowFreqVisitPushKey, true)) {
            try {
                // notice.mContent must be a JSON object; a parse error lands in the catch below
                // and the notice is dropped.
                LowFreqVisitRemind remind = JsonParseUtils.buildObject(
                        LowFreqVisitRemind.class, new JSONObject(notice.mContent));

                XMessage xm = IMGlobalSetting.msgFactory.createXMessage(
                        XMessage.buildMessageId(), -1);
                xm.setUserId(RecentChatId);
                xm.setUserName(WUtils.getString(R.string.lowfreq_visit_title));
                xm.setContent(buildSummary(remind));
                xm.setSendTime(XApplication.getFixSystemTime());
                // The message counts as read when a tag row for this remind id already exists, so
                // only the first notice per id arrives unread; the tag is inserted right after,
                // and clearUnread deleting all tags makes the next one unread again.
                xm.setReaded(XDB.getInstance().readById(remind.getId(), LowFreqVisitUnreadTag.class, true) != null);
                if (!xm.isReaded()) {
                    XDB.getInstance().updateOrInsert(new LowFreqVisitUnreadTag(remind.getId()), true);
                }
                // The remind itself is stored under its id, replacing any earlier copy with the
                // same id.
                XDB.getInstance().updateOrInsert(remind, true);

                // read back in handleRecentChat as RemarkInfo.needNotify
                boolean isInactive = "0".equals(notice.mSubType);
                // Sub-type "0" sets the boolean to true and any other sub-type, including null,
                // sets it to false; handleRecentChat turns it into RemarkInfo.needNotify.
                xm.setExtObj(isInactive);
                AndroidEventManager.getInstance().runEvent(EventCode.HandleRecentChat, xm);

                // Post a system notification when the app is in the background
                if (isAppInBackground()) {
                    // Runs after the event, so a notification from processAloneNotify with the
                    // same NOTIFY_ID may be replaced by this one.
                    postBackgroundNotification(buildSummary(remind));
                }
            } catch (Exception e) {
                // Any exception from parsing, storage or posting is only logged.
                FileLogger.getInstance("info").warn("低频拜访领导通知处理失败: " + e.getMessage());
            }
        }
    }

    /**
     * Posts a system notification for the low-freq-visit card when the app is backgrounded.
     */
    private void postBackgroundNotification(String summary) {
        Context ctx = XApplication.getApplication();
        // The channel is created only if it does not exist yet; NotificationChannel requires API
        // 26 or later.
        if (mNotificationManager.getNotificationChannel(NOTIFY_CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                    NOTIFY_CHANNEL_ID, WUtils.getString(R.string.lowfreq_visit_title),
                    NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(ch);
        }

        // Launch the app's main/launcher activity; fall back to a synthesized intent
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // getLaunchIntentForPackage can return null, so a MAIN/LAUNCHER intent restricted to this
        // package is built instead.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(ctx.getPackageName());
        }
        // Needed because the activity is started from the application context, outside any task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_UPDATE_CURRENT keeps one PendingIntent per NOTIFY_ID and refreshes its extras, and
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        PendingIntent pi = PendingIntent.getActivity(ctx, NOTIFY_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, NOTIFY_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(WUtils.getString(R.string.lowfreq_visit_title))
                .setContentText(summary)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);

        mNotificationManager.notify(NOTIFY_ID, builder.build());
        FileLogger.getInstance("info").log(
                "LowFreqVisit postBackgroundNotification: posted, summary=" + summary);
    }

    /**
     * Server-provided content wins; otherwise the text is the name, a comma, then
     * getTimeShow(time). For example, empty content, name "A" and a timestamp from today give "A,"
     * followed by the today label and the hour-minute time.
     */
    static String buildSummary(LowFreqVisitRemind remind) {
        if (remind == null) return "";
        if (!TextUtils.isEmpty(remind.content)) return remind.content;

        String t = getTimeShow(remind.time);
        return remind.name + "," + t;
    }
    
    /**
     * time is in seconds. It is scaled to milliseconds for the DateUtils day checks and divided
     * back for DateFormatUtils, which takes seconds. Today and yesterday get a label plus
     * hour-minute, and older times get only the month-day pattern.
     */
    static String getTimeShow(long time) {
    	String t;
    	time *= 1000;
    	if(DateUtils.isToday(time)){
            t = WUtils.getString(R.string.today)+
                    DateFormatUtils.format(time / 1000, DateFormatUtils.getHm());
        }else if(DateUtils.isYestoday(time)){
            t = WUtils.getString(R.string.yesterday)+
                    DateFormatUtils.format(time / 1000, DateFormatUtils.getHm());
        }else{
            t = DateFormatUtils.format(time / 1000, DateFormatUtils.getBarsMd());
        }
    	return t;
    }

    @Override
    public boolean onLaunchRecentChat(BaseActivity activity, RecentChat recentChat) {
        // Returns true only for this entry, which opens the list screen; other chats are left for
        // other plugins.
        if (RecentChatId.equals(recentChat.getId())) {
            SystemUtils.launchActivity(activity, LowFreqVisitListActivity.class);
            return true;
        }
        return false;
    }

    /**
     * Stored remind record; the fields are filled by JsonParseUtils by field name, and
     * read_status, dept_name and interval_hours are not read anywhere in this class.
     */
    public static class LowFreqVisitRemind extends IDObject {
        private static final long serialVersionUID = 1L;

        public String content;
        public String uid;
        public String name;
        public String monitor_date;
        public int    cycle_index;
        public long   time;
        public boolean read_status;
        public String dept_name;
        public int    interval_hours;

        public LowFreqVisitRemind(String id) {
            super(id);
        }

        public LowFreqVisitRemind(JSONObject json) {
            super("");
            JsonParseUtils.parseAll(json, this);
            // The id can only be derived after parsing because it is built from uid, monitor_date
            // and cycle_index, so each person, date and cycle combination is one stored row.
            setId(LowFreqVisitKeys.buildKey(uid, monitor_date, cycle_index));
        }
    }

    // ── StatusBarAloneNotifyPlugin ───────────────────────────────────────────

    @Override
    public boolean processAloneNotify(StatusBarManager statusBarManager,
                                      RecentChat recentChat) {
        // Returning true for this entry even when nothing is posted claims it, so it is not shown
        // as a regular notification.
        if (!RecentChatId.equals(recentChat.getId())) return false;

        // Filled by handleRecentChat; it is null if no notice for this entry has gone through that
        // path.
        RemarkInfo ri = (RemarkInfo) recentChat.getExtraObj();
        FileLogger.getInstance("info").log(
                "LowFreqVisit processAloneNotify: ri=" + (ri != null ? "set" : "null") +
                ", needNotify=" + (ri != null && ri.needNotify));
        if (ri != null && ri.needNotify) {
            Notification n = SystemUtils.getNotification(recentChat.getName(),
                    R.drawable.ic_launcher, recentChat.getContent(), recentChat.getContent(),
                    statusBarManager.getPendingIntent(recentChat.getId(),
                            recentChat.getName(), recentChat.getActivityType()));
            // The badge number is the launcher's total unread count, not just this entry's.
            n.number = XApplication.getApplication().getLauncherUnreadCount();
            // Assigning replaces any flags SystemUtils set, leaving only auto-cancel.
            n.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(NOTIFY_ID, n);
        }
        return true;
    }

    @Override
    public void cleanAloneNotify(StatusBarManager statusBarManager) {
        // Cancels whichever of the two notifications is currently posted, since both use
        // NOTIFY_ID.
        mNotificationManager.cancel(NOTIFY_ID);
    }

    @Override
    public void handleRecentChat(RecentChat recentChat, Object extraObj) {
        if (RecentChatId.equals(recentChat.getId())) {
            // For this id, extraObj is expected to be the XMessage raised in onHandleIMNotice; any
            // other type would throw ClassCastException.
            XMessage xm = (XMessage) extraObj;
            RemarkInfo ri = (RemarkInfo) recentChat.getExtraObj();
            if (ri == null) {
                ri = new RemarkInfo();
            }
            // A missing ext object counts as false, so a message without the flag never triggers
            // processAloneNotify's notification.
            ri.needNotify = xm.getExtObj() != null && (boolean) xm.getExtObj();
            recentChat.setExtraObj(ri);
        }
    }

    @Override
    public boolean onHandleMainActivityNewIntent(MainActivity activity, Intent intent) {
        // Handles taps on notifications whose intent carries a "jump" bundle with this entry's id,
        // opening the list screen.
        Bundle bundle = intent.getBundleExtra("jump");
        if (bundle != null && RecentChatId.equals(bundle.get("id"))) {
            SystemUtils.launchActivity(activity, LowFreqVisitListActivity.class);
            return true;
        }
        return false;
    }

    /** Clears the recent-chat unread count and deletes all unread tag rows. */
    public void clearUnread() {
        // The count is cleared on the calling thread, while tag rows are deleted later on a
        // background thread, so a notice arriving in between may still find its tag.
        RecentChatManager.getInstance().clearUnreadMessageCount(RecentChatId);
        XApplication.runOnBackground(new Runnable() {
            @Override
            public void run() {
                XDB.getInstance().deleteAll(LowFreqVisitUnreadTag.class, true);
            }
        });
    }

    /** Lightweight DB marker row whose existence means "remind not yet opened". */
    private static class LowFreqVisitUnreadTag extends IDObject {
        private static final long serialVersionUID = 1L;
        /**
         * The id is the remind id; only the row's presence is checked in onHandleIMNotice.
         */
        public LowFreqVisitUnreadTag(String id) {
            super(id);
        }
    }
}
