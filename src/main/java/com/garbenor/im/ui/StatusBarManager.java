package com.garbenor.im.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.XApplication;
import com.garbenor.im.IMConfigManager;
import com.garbenor.im.recentchat.RecentChat;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.main.MainActivity;

/**
 * The status bar notifications of new messages: a conversation whose StatusBarAloneNotifyPlugin takes
 * it shows its own, the others share one. Tapping one opens the home screen with a "jump" bundle naming the
 * conversation (id, name, activity_type). NOTIFY_ID is the next free notification id; each one-off
 * user takes its own by post-increment.
 */
public class StatusBarManager {

	public static int NOTIFY_ID = 1000;

	private static final int COMMON_NOTIFY_ID = NOTIFY_ID++;

	private static StatusBarManager instance;

	public static synchronized StatusBarManager getInstance(){
		if(instance == null){
			instance = new StatusBarManager();
		}
		return instance;
	}

	private long mLastNotifyTime;

	private StatusBarManager(){
	}

	private NotificationManager getNotificationManager(){
		return (NotificationManager)XApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public PendingIntent getPendingIntent(String id, String name, int activityType){
		Context context = XApplication.getApplication();
		Intent intent = SystemUtils.createSingleTaskIntent(context, MainActivity.class);
		Bundle jump = new Bundle();
		jump.putString("id", id);
		jump.putString("name", name);
		jump.putInt("activity_type", activityType);
		intent.putExtra("jump", jump);
		return PendingIntent.getActivity(context, id == null ? 0 : id.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Shows the notification of the conversation's new message.
	 */
	public void notify(RecentChat recentChat){
		for(StatusBarAloneNotifyPlugin p : XApplication.getManagers(StatusBarAloneNotifyPlugin.class)){
			if(p.processAloneNotify(this, recentChat)){
				return;
			}
		}
		if(!IMConfigManager.getInstance().isReceiveNewMessageNotify()){
			return;
		}
		Notification notification = SystemUtils.getNotification(recentChat.getName(),
				XApplication.getApplication().getApplicationInfo().icon,
				recentChat.getContent(), recentChat.getContent(),
				getPendingIntent(recentChat.getId(), recentChat.getName(), recentChat.getActivityType()));
		notification.number = XApplication.getApplication().getLauncherUnreadCount();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		long now = System.currentTimeMillis();
		// Within 2 s of the last one a notification comes silently.
		if(now - mLastNotifyTime > 2000){
			IMConfigManager.initNotificationSoundAndVibrate(notification);
		}
		mLastNotifyTime = now;
		getNotificationManager().notify(COMMON_NOTIFY_ID, notification);
	}

	/**
	 * Removes all message notifications.
	 */
	public void clear(){
		getNotificationManager().cancel(COMMON_NOTIFY_ID);
		for(StatusBarAloneNotifyPlugin p : XApplication.getManagers(StatusBarAloneNotifyPlugin.class)){
			p.cleanAloneNotify(this);
		}
	}
}
