package com.garbenor.waiqing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garbenor.core.XApplication;
import com.garbenor.im.IMConfigManager;
import com.garbenor.im.ui.StatusBarManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

/**
 * The status bar notice of a function's new records (its sub unread count, WQApplication): the
 * functions registered here show one notification each, whose text their NotifyTextProvider gives
 * for the count, and which opens the function from the home screen; it goes when the count is
 * cleared, and all go at logout.
 */
public class NewNoticeNotificationManager {

	public static interface NotifyTextProvider{
		public String getNotifyText(int count);
	}

	/**
	 * "<function name> has <count> new records".
	 */
	public static class FunNameNotifyTextProvider implements NotifyTextProvider{

		private final String mFunId;

		public FunNameNotifyTextProvider(String funId){
			mFunId = funId;
		}

		@Override
		public String getNotifyText(int count) {
			return WUtils.getString(R.string.new_notice_fun_sub_unread, FunUtils.getFunName(mFunId), count);
		}
	}

	private static NewNoticeNotificationManager instance = new NewNoticeNotificationManager();

	public static NewNoticeNotificationManager getInstance(){
		return instance;
	}

	private final HashMap<String, NotifyTextProvider>	mMapFunIdToProvider = new HashMap<String, NotifyTextProvider>();
	private final HashMap<String, Integer>				mMapFunIdToNotifyId = new HashMap<String, Integer>();

	private NewNoticeNotificationManager(){
	}

	public synchronized void registerSubUnreadChangeHandler(String funId, NotifyTextProvider provider){
		mMapFunIdToProvider.put(funId, provider);
	}

	/**
	 * The function's sub unread count is now count: a registered function shows it (when notify),
	 * a cleared count takes its notification away.
	 */
	public synchronized void onSubUnreadChanged(String funId, int count, boolean notify){
		NotifyTextProvider provider = mMapFunIdToProvider.get(funId);
		if(provider == null){
			return;
		}
		Integer id = mMapFunIdToNotifyId.get(funId);
		if(id == null){
			id = StatusBarManager.NOTIFY_ID++;
			mMapFunIdToNotifyId.put(funId, id);
		}
		Context context = XApplication.getApplication();
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(count <= 0){
			nm.cancel(id);
			return;
		}
		if(!notify){
			return;
		}
		Intent intent = SystemUtils.createSingleTaskIntent(context, MainActivity.class);
		// The function id in the action keeps the intents of different functions apart.
		intent.setAction("new_notice" + funId);
		intent.putExtra("jump_fun_id", funId);
		PendingIntent pi = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String text = provider.getNotifyText(count);
		Notification notification = SystemUtils.getNotification(FunUtils.getFunName(funId),
				context.getApplicationInfo().icon, text, text, pi);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		IMConfigManager.initNotificationSoundAndVibrate(notification);
		nm.notify(id, notification);
	}

	/**
	 * Takes all the functions' notifications away (logout).
	 */
	public synchronized void clear(){
		NotificationManager nm = (NotificationManager)XApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for(Integer id : mMapFunIdToNotifyId.values()){
			nm.cancel(id);
		}
	}
}
