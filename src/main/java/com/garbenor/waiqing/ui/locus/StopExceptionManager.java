/*
 * Turns incoming IM notices of one type into a single fixed recent-chat entry and keeps a per-user
 * record of each remind. The eager singleton's constructor registers that entry's id, avatar and
 * notify provider. onHandleIMNotice parses the notice, saves it, and builds an XMessage whose ext
 * object carries the notify flag. It then fires HandleRecentChat. handleRecentChat copies that
 * flag into the chat's RemarkInfo, and processAloneNotify reads it to post the entry's own
 * status-bar notification. Launch, new-intent and settings hooks all key on the same RecentChatId
 * and push key.
 */
package com.garbenor.waiqing.ui.locus;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.EventCode;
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
import com.garbenor.waiqing.settings.FunctionMessageNotifyUIPlugin;
import com.garbenor.waiqing.settings.SettingNewMessageNotifyActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import org.json.JSONObject;

public class StopExceptionManager implements IMNoticePlugin,FunctionMessageNotifyUIPlugin,RecentChatLaunchPlugin,StatusBarAloneNotifyPlugin
	,RecentChatManager.HandleRecentChat,MainActivityNewIntentHandler{
	
	/**
	 * Created when the class loads, so the registrations in the private constructor run once,
	 * before any caller can reach the instance.
	 */
	private static StopExceptionManager instance = new StopExceptionManager();
	
	public static StopExceptionManager getInstance() {
		return instance;
	}
	
	/**
	 * Takes the shared counter's current value and advances it, so the next class that draws from
	 * StatusBarManager.NOTIFY_ID gets a different notification id.
	 */
	private static final int NOTIFY_ID = StatusBarManager.NOTIFY_ID ++;

	public static final String RecentChatId = "stopException";
	
	private NotificationManager mNotificationManager;
	
	@Override
	public boolean onHandleMainActivityNewIntent(MainActivity activity,
			Intent intent) {
		// The id is read from the "jump" bundle, so an intent without that bundle or with another
		// id returns false and is left to other handlers.
		Bundle b = intent.getBundleExtra("jump");
		if(b != null && RecentChatId.equals(b.get("id"))){
			SystemUtils.launchActivity(activity, StopExceptionActivity.class);
			return true;
		}
		return false;
	}

	@Override
	public void handleRecentChat(RecentChat r, Object obj) {
		if(RecentChatId.equals(r.getId())){
			XMessage xmsg = (XMessage) obj;
			RemarkInfo info = (RemarkInfo) r.getExtraObj();
			if(info == null){
				info = new RemarkInfo();
			}
			// A null ext object yields false; otherwise it is cast to Boolean, so the message must
			// carry a Boolean, as onHandleIMNotice sets.
			info.needNotify = xmsg.getExtObj() != null && (Boolean) xmsg.getExtObj();
			r.setExtraObj(info);
		}
	}

	@Override
	public void cleanAloneNotify(StatusBarManager manager) {
		mNotificationManager.cancel(NOTIFY_ID);
	}

	@Override
	public boolean processAloneNotify(StatusBarManager manager, RecentChat r) {
		if(RecentChatId.equals(r.getId())){
			RemarkInfo info = (RemarkInfo) r.getExtraObj();
			// Returns true for this id even when nothing is posted, for example when needNotify is
			// false; other ids return false.
			if(info != null && info.needNotify){
				Notification n = SystemUtils.getNotification(r.getName(), R.drawable.ic_launcher, r.getContent(), r.getContent(), manager.getPendingIntent(r.getId(), r.getName(), r.getActivityType()));
				// The badge count is the launcher unread total, not the count of this entry alone.
				n.number = XApplication.getApplication().getLauncherUnreadCount();
				// Assigning, not OR-ing, leaves auto-cancel as the only flag, so tapping dismisses
				// the notification.
				n.flags = Notification.FLAG_AUTO_CANCEL;
				
				mNotificationManager.notify(NOTIFY_ID, n);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onLaunchRecentChat(BaseActivity activity, RecentChat r) {
		if(RecentChatId.equals(r.getId())){
			SystemUtils.launchActivity(activity, StopExceptionActivity.class);
			return true;
		}
		return false;
	}
	
	@Override
	public void buildNotifyUIBuilder(SettingNewMessageNotifyActivity.NotifyUIBuilder builder) {
		// Adds a settings row keyed by the same push key that onHandleIMNotice checks with
		// isNotify and the constructor hands to SimpleMessageNotifyProvider.
		builder.addInfoItem(StopExceptionRemindPushKey, R.string.locus_receive_stop_exception_msg).setSortKey(31);
	}
	
	private StopExceptionManager(){
		RecentChatManager.getInstance().registerConstantId(RecentChatId);
		LocalAvatar.registerAvatarResId(RecentChatId, R.drawable.default2_avatar_stay);
		XMessageRecentChatProvider.registerMessageNotifyProvider(RecentChatId, new SimpleMessageNotifyProvider(StopExceptionRemindPushKey));
		
		mNotificationManager = (NotificationManager) XApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	private static final String MissRemindType = "stay_supervision";
	private static final String StopExceptionRemindPushKey = "push_stay_exception";
	
	@Override
	public void onHandleIMNotice(IMNotice notice) {
		if(MissRemindType.equals(notice.mType)){
			// The default of true means notices are handled until the user turns this setting off.
			if(IMConfigManager.getInstance().isNotify(StopExceptionRemindPushKey, true)){
    			
    			try {
    				final StopExceptionRemind stopexp = JsonParseUtils.buildObject(StopExceptionRemind.class, new JSONObject(notice.mContent));
    				
    				XMessage msg = IMGlobalSetting.msgFactory.createXMessage(XMessage.buildMessageId(), -1);
    				msg.setUserId(RecentChatId);
    				msg.setUserName(WUtils.getString(R.string.locus_notice_stop_exception));
    				msg.setContent(stopexp.name + "," + getTimeShow(stopexp.time) + stopexp.content);
    				msg.setSendTime(XApplication.getFixSystemTime());
    				// The message counts as read only if an unread tag already exists for this
    				// uid. So after clearUnread, only the first remind per uid is unread, and
    				// later ones from the same uid arrive already read.
    				msg.setReaded(XDB.getInstance().readById(stopexp.uid, StopExceptionRemaindUnreadTag.class, true) != null);
    				if(!msg.isReaded()){
    					XDB.getInstance().updateOrInsert(new StopExceptionRemaindUnreadTag(stopexp.uid), true);
    				}
    				
    				// The row id joins uid and formatted time, so a repeated notice with the same
    				// uid and time overwrites the earlier row instead of adding one.
    				stopexp.setId(stopexp.uid + "_" + DateFormatUtils.formatBarsYMdHms(stopexp.time));
    				XDB.getInstance().updateOrInsert(stopexp, true);
    				
    				// The flag is true only when the notice subtype is exactly "0"; a null or
    				// other subtype gives false.
    				msg.setExtObj("0".equals(notice.mSubType));
    				AndroidEventManager.getInstance().runEvent(EventCode.HandleRecentChat, msg);
    				
    				
    			}catch (Exception e) {
    				e.printStackTrace();
    			}
    		
    		}
		}
	}
	
	public static class StopExceptionRemind extends IDObject{
		private static final long serialVersionUID = 1L;
		
		public StopExceptionRemind(String id) {
			super(id);
		}
		public String uid;
		public String name;
		public String dept_name;
		public String content;
		public boolean read_status;
		public long time;
	}
	
	/**
	 * The unread count is cleared at once, while the tag rows are deleted on a background thread.
	 * The next remind from any uid is then treated as unread again.
	 */
	public void clearUnread(){
		RecentChatManager.getInstance().clearUnreadMessageCount(RecentChatId);
		XApplication.runOnBackground(new Runnable() {
			@Override
			public void run() {
				XDB.getInstance().deleteAll(StopExceptionRemaindUnreadTag.class, true);
			}
		});
	}

	/**
	 * Takes seconds. For example, 90 becomes 90000 ms for the today and yesterday checks, while
	 * formatting is given the original seconds. Today and yesterday get a prefixed hour:minute;
	 * any other day shows only month and day.
	 */
	private String getTimeShow(long timeSecond){
		long time = timeSecond*1000;
		if(DateUtils.isToday(time)){
			return WUtils.getString(R.string.today) + DateFormatUtils.format(timeSecond, DateFormatUtils.getHm());
		}else if(DateUtils.isYestoday(time)){
			return WUtils.getString(R.string.yesterday) + DateFormatUtils.format(timeSecond, DateFormatUtils.getHm());
		}else{
			return DateFormatUtils.format(timeSecond, DateFormatUtils.getBarsMd());
		}
	}
	
	private static class StopExceptionRemaindUnreadTag extends IDObject{
		private static final long serialVersionUID = 1L;

		public StopExceptionRemaindUnreadTag(String id) {
			super(id);
		}
	}
}
