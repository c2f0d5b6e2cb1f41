/*
 * Turns incoming IM notices of type "track_lost_notice" into one synthetic recent-chat entry under
 * the constant id "missremind", and shows a status-bar notification of its own for it. The eagerly
 * created singleton registers that id, its avatar and itself as notify provider when it is
 * constructed. onHandleIMNotice stores each remind and an unread marker in XDB, then fires
 * HandleRecentChat with a built XMessage. handleRecentChat copies that message's Boolean into the
 * chat's RemarkInfo.needNotify, which processAloneNotify checks before posting. Opening the chat,
 * or a "jump" intent carrying the id, launches MissRemindActivity, and clearUnread resets the
 * count and drops every marker.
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
import com.garbenor.waiqing.settings.FunctionMessageNotifyUIPlugin;
import com.garbenor.waiqing.settings.SettingNewMessageNotifyActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import org.json.JSONObject;

public class MissRemindManager implements IMNoticePlugin,
		FunctionMessageNotifyUIPlugin,
		RecentChatLaunchPlugin,
		XMessageRecentChatProvider.MessageNotifyProvider,
		StatusBarAloneNotifyPlugin,
		RecentChatManager.HandleRecentChat,
		MainActivityNewIntentHandler{

	public static final String MissRemindId = "missremind";
	/**
	 * Created when the class is initialised, so the constructor's registrations run on first
	 * access to this class.
	 */
	static MissRemindManager instance = new MissRemindManager();
	/**
	 * Takes the current value of the shared StatusBarManager counter and advances it, giving this
	 * manager a notification id of its own that cleanAloneNotify cancels.
	 */
	private static final int NOTIFY_ID = StatusBarManager.NOTIFY_ID++;
	private static final String MissRemindType = "track_lost_notice";
	/**
	 * The setting key is used three times: it gates onHandleIMNotice, it is the answer of
	 * isNotify, and it is the item added to the settings screen.
	 */
	private static final String MissRemindPushKey = "push_location_err";

	public static MissRemindManager getInstance(){
		return instance;
	}

	private NotificationManager mNotificationManager;
	private MissRemindManager(){
		RecentChatManager.getInstance().registerConstantId(MissRemindId);
		LocalAvatar.registerAvatarResId(MissRemindId, R.drawable.default2_avatar_offline);		
		XMessageRecentChatProvider.registerMessageNotifyProvider(MissRemindId, this);
		
		mNotificationManager = (NotificationManager)XApplication.getApplication().
				getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onHandleIMNotice(IMNotice notice) {
		// The notice is dropped unless its type matches and the user setting for the push key is
		// on; the setting defaults to true when unset.
		if (MissRemindType.equals(notice.mType) && IMConfigManager.getInstance().isNotify(MissRemindPushKey, true)) {
			try{
				JSONObject jobj = new JSONObject(notice.mContent);
				MissRemind remind = JsonParseUtils.buildObject(MissRemind.class, jobj);
				XMessage xmsg = IMGlobalSetting.msgFactory.createXMessage(XMessage.buildMessageId(), -1);
				xmsg.setUserId(MissRemindId);
				xmsg.setUserName(WUtils.getString(R.string.locus_notice_location_error));
				// The chat line reads name, a comma, the getTimeShow label (for example the
				// localized word for today plus hour and minute) and then the remind text, with no
				// separator before the text.
				xmsg.setContent(remind.name + "," + getTimeShow(remind.time) + remind.content);
				xmsg.setSendTime(XApplication.getFixSystemTime());
				// An existing tag for this uid means an earlier notice already arrived unread, so
				// repeat notices for the same user come in as read; only the first one after
				// clearUnread arrives unread and writes the tag.
				xmsg.setReaded(XDB.getInstance().readById(remind.uid, MissRemaindUnreadTag.class, true) != null);
				if(!xmsg.isReaded()){
					XDB.getInstance().updateOrInsert(new MissRemaindUnreadTag(remind.uid), true);
				}
				// The id joins uid and formatted time, so a second notice for the same user and
				// the same time overwrites the stored row instead of adding another.
				remind.setId(remind.uid + "_" + DateFormatUtils.formatBarsYMdHms(remind.time));
				XDB.getInstance().updateOrInsert(remind, true);	
				// Only a sub type of "0" yields Boolean true here; any other value, including
				// null, yields false, and handleRecentChat turns this into RemarkInfo.needNotify.
				xmsg.setExtObj("0".equals(notice.mSubType));
				AndroidEventManager.getInstance().runEvent(EventCode.HandleRecentChat, xmsg);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Picks a label by day: today and yesterday get a localized word plus hour and minute, and
	 * older times get only month and day.
	 */
	private String getTimeShow(long time){
		// time is in seconds; DateUtils checks take milliseconds
		long millis = time * 1000;
		if(DateUtils.isToday(millis)){
			return WUtils.getString(R.string.today) + DateFormatUtils.format(time, DateFormatUtils.getHm());
		}else if(DateUtils.isYestoday(millis)){
			return WUtils.getString(R.string.yesterday) + DateFormatUtils.format(time, DateFormatUtils.getHm());
		}else{
			return DateFormatUtils.format(time, DateFormatUtils.getBarsMd());		
		}
	}

	@Override
	public void buildNotifyUIBuilder(SettingNewMessageNotifyActivity.NotifyUIBuilder builder) {
		// Adds the push key as an item on the new-message notification settings screen, which is
		// how the user turns this reminder off.
		builder.addInfoItem(MissRemindPushKey, R.string.locus_receive_offline_warning_msg)
				.setSortKey(35);
	}

	@Override
	public boolean isNotify(XMessage message) {
		return IMConfigManager.getInstance().isNotify(MissRemindPushKey, true);
	}

	@Override
	public boolean onLaunchRecentChat(BaseActivity activity, RecentChat recentChat) {
		// Claims only the constant-id chat; returning false leaves every other chat to other
		// launch plugins.
		if(MissRemindId.equals(recentChat.getId())){
			SystemUtils.launchActivity(activity, MissRemindActivity.class);
			return true;
		}
		return false;
	}

	/**
	 * The count is reset on the caller's thread while the markers are deleted on a background
	 * thread, so afterwards the next notice for any uid arrives unread again.
	 */
	public void clearUnread(){
		RecentChatManager.getInstance().clearUnreadMessageCount(MissRemindId);
		XApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				XDB.getInstance().deleteAll(MissRemaindUnreadTag.class, true);
			}
		});
	}
	
	/**
	 * Only the presence of a row matters; its id is a user's uid and it has no other fields.
	 */
	private static class MissRemaindUnreadTag extends IDObject{
		private static final long serialVersionUID = 1L;
		public MissRemaindUnreadTag(String id){
			super(id);
		}
	}
	/**
	 * Filled from the notice JSON by JsonParseUtils; time is in seconds, and the id is replaced in
	 * onHandleIMNotice before the row is stored.
	 */
	public static class MissRemind extends IDObject {
		private static final long serialVersionUID = 1L;
		
		public String uid;
		public String name;
		public String dept_name;
		public String avatar;
		public String content;
		public long time;
		public boolean read_status;

		public MissRemind(String id) {
			super(id);
		}
	}

	@Override
	public boolean processAloneNotify(StatusBarManager statusBarManager,
			RecentChat recentChat) {
		if(MissRemindId.equals(recentChat.getId())){
			// The extra object is set by handleRecentChat; when it is null or needNotify is false,
			// nothing is posted.
			RemarkInfo ri = (RemarkInfo) recentChat.getExtraObj();
			if(ri != null && ri.needNotify){
				Notification notification = SystemUtils.getNotification(recentChat.getName(),
						R.drawable.ic_launcher,
						recentChat.getContent(),
						recentChat.getContent(), 
						statusBarManager.getPendingIntent(recentChat.getId(), recentChat.getName(), recentChat.getActivityType()));
				// The badge number is the application's launcher unread count, not a count of
				// reminds.
				notification.number = XApplication.getApplication().getLauncherUnreadCount();
				notification.flags = android.app.Notification.FLAG_AUTO_CANCEL;
				// The fixed id makes each new notification replace the previous one instead of
				// stacking.
				mNotificationManager.notify(NOTIFY_ID, notification);				
			}
			// Returns true for this chat whether or not a notification was posted, so the chat
			// counts as handled here.
			return true;
		}
		return false;
	}

	@Override
	public void cleanAloneNotify(StatusBarManager statusBarManager) {
		mNotificationManager.cancel(NOTIFY_ID);
	}

	@Override
	public void handleRecentChat(RecentChat recentChat, Object obj) {
		if(MissRemindId.equals(recentChat.getId())){
			XMessage xmsg = (XMessage)obj;
			// An existing RemarkInfo is reused, so only needNotify is overwritten and its other
			// fields are kept.
			RemarkInfo ri = (RemarkInfo) recentChat.getExtraObj();
			if(ri == null){
				ri = new RemarkInfo();
			}
			// A missing extra object counts as false, so a message not built by onHandleIMNotice
			// never triggers a notification.
			ri.needNotify = xmsg.getExtObj() != null && (Boolean)xmsg.getExtObj();			
			recentChat.setExtraObj(ri);
		}		
	}

	@Override
	public boolean onHandleMainActivityNewIntent(MainActivity act, Intent intent) {
		// The intent is claimed only when its "jump" bundle carries this manager's id under "id".
		Bundle bundle = intent.getBundleExtra("jump");
		if(bundle != null){
			if(MissRemindId.equals(bundle.get("id"))){
				SystemUtils.launchActivity(act, MissRemindActivity.class);
				return true;
			}
		}
		return false;
	}
}
