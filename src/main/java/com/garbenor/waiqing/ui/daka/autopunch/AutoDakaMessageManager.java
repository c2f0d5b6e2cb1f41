/*
 * Gives auto-punch results their own conversation in the recent-chat list under the fixed id
 * autopunch. Building the singleton registers that id, its default chat creator, its avatar and
 * the manager itself, so getInstance must run before such a chat can appear. postSuccessMessage
 * turns a record into an IM message and fires the recent-chat event. The plugin callbacks then
 * open the message list on tap, create the chat entry, and post or clear one status-bar
 * notification.
 */
package com.garbenor.waiqing.ui.daka.autopunch;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.EventCode;
import com.garbenor.core.XApplication;
import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.DefaultRecentChatCreator;
import com.garbenor.im.recentchat.RecentChat;
import com.garbenor.im.recentchat.RecentChatLaunchPlugin;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.im.ui.IMGlobalSetting;
import com.garbenor.im.ui.LocalAvatar;
import com.garbenor.im.ui.StatusBarAloneNotifyPlugin;
import com.garbenor.im.ui.StatusBarManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.daka.R;
import com.garbenor.waiqing.ui.daka.autopunch.message.AutoDakaMessageListActivity;
import com.garbenor.waiqing.utils.WUtils;

/**
 * 自动打卡消息中心入口。
 *
 * <p>职责：
 * <ul>
 *   <li>在最近聊天列表里插入"自动打卡"会话项（constantId = {@link #ID}）。</li>
 *   <li>作为 {@link RecentChatLaunchPlugin} 把点击跳到 {@link AutoDakaMessageListActivity}。</li>
 *   <li>作为 {@link DefaultRecentChatCreator} 提供会话项的默认数据。</li>
 *   <li>作为 {@link StatusBarAloneNotifyPlugin} 在状态栏推独立通知。</li>
 * </ul>
 */
public final class AutoDakaMessageManager implements RecentChatLaunchPlugin,
        DefaultRecentChatCreator, StatusBarAloneNotifyPlugin {

    public static final String ID = "autopunch";

    private static volatile AutoDakaMessageManager sInstance;

    /**
     * Double-checked locking over the volatile field builds one instance, so the constructor's
     * registrations run once per process.
     */
    public static AutoDakaMessageManager getInstance() {
        if (sInstance == null) {
            synchronized (AutoDakaMessageManager.class) {
                if (sInstance == null) {
                    sInstance = new AutoDakaMessageManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Takes the shared counter's current value and advances it by one when this class initialises,
     * so later readers of the counter see a different id.
     */
    private static final int NOTIFY_ID = StatusBarManager.NOTIFY_ID++;

    private NotificationManager mNotificationManager;

    private AutoDakaMessageManager() {
        RecentChatManager.getInstance().registerConstantId(ID);
        RecentChatManager.getInstance().registerDefaultLoadRecentChat(ID, this);
        LocalAvatar.registerAvatarResId(ID, R.drawable.default2_avatar_auto_daka);
        mNotificationManager = (NotificationManager) XApplication.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        XApplication.addManager(this);
    }

    /**
     * 确保单例已初始化。
     */
    public void ensureInited() {
        // 方法体为空，调用前的 getInstance() 即完成构造器中的注册
    }

    /**
     * 生成一条自动打卡成功消息，更新最近会话。
     */
    public void postSuccessMessage(AutoDakaRecord record) {
        if (record == null) return;
        try {
            XMessage message = IMGlobalSetting.msgFactory.createXMessage(
                    XMessage.buildMessageId(),
                    1);
            // The fixed user id ties the message to the auto-punch conversation.
            message.setUserId(ID);
            message.setUserName(WUtils.getString(R.string.auto_daka_msg_title));
            message.setContent(buildContent(record));
            // Record time is in seconds and is scaled to milliseconds, e.g. 1000 becomes 1000000.
            // A zero or negative time falls back to the current clock.
            message.setSendTime(record.timestamp > 0
                    ? record.timestamp * 1000L : System.currentTimeMillis());
            AndroidEventManager.getInstance().runEvent(EventCode.HandleRecentChat,
                    new Object[]{message});
        } catch (Throwable t) {
            // 吞掉异常，避免影响打卡主流程
        }
    }

    private static String buildContent(AutoDakaRecord record) {
        // A non-empty title name wins. Otherwise type 1 picks the on-duty label and every other
        // type picks the off-duty label, not only type 2, and the shared suffix is appended.
        String titleName = (record.titleName != null && !record.titleName.isEmpty())
                ? record.titleName
                : WUtils.getString(record.type == 1
                        ? R.string.daka_shangban
                        : R.string.daka_xiaban);
        return titleName + WUtils.getString(R.string.auto_daka_msg_body_suffix);
    }

    // ============== RecentChatLaunchPlugin ==============

    @Override
    public boolean onLaunchRecentChat(BaseActivity activity, RecentChat chat) {
        // Returns true only for the auto-punch chat; for any other chat it returns false and
        // leaves the tap to other handlers.
        if (chat != null && ID.equals(chat.getId())) {
            SystemUtils.launchActivity(activity, AutoDakaMessageListActivity.class);
            return true;
        }
        return false;
    }

    // ============== DefaultRecentChatCreator ==============

    @Override
    public RecentChat createDefaultRecentChat(String userId) {
        // Built for whatever id is passed in, with the auto-punch title as name and the
        // application's corrected clock as time.
        RecentChat chat = new RecentChat(userId);
        chat.setName(WUtils.getString(R.string.auto_daka_msg_title));
        chat.setTime(XApplication.getFixSystemTime());
        return chat;
    }

    // ============== StatusBarAloneNotifyPlugin ==============

    @Override
    public boolean processAloneNotify(StatusBarManager manager, RecentChat chat) {
        // Always posts under NOTIFY_ID, so a newer notification replaces the older one. The number
        // shown is the launcher-wide unread count.
        if (chat != null && ID.equals(chat.getId())) {
            Notification notification = SystemUtils.getNotification(chat.getName(),
                    R.drawable.ic_launcher,
                    chat.getContent(),
                    chat.getContent(),
                    manager.getPendingIntent(chat.getId(), chat.getName(), chat.getActivityType()));

            notification.number = XApplication.getApplication().getLauncherUnreadCount();
            // Plain assignment leaves auto-cancel as the only flag, so a tap dismisses the
            // notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(NOTIFY_ID, notification);
            return true;
        }
        return false;
    }

    @Override
    public void cleanAloneNotify(StatusBarManager manager) {
        mNotificationManager.cancel(NOTIFY_ID);
    }
}
