/*
 * Routes the location-tracking feature into the wider app. It plugs into web URL handling, IM
 * notices, recent chats, status-bar notices, login results and the function cards. Fence-warning
 * IM notices become XMessages under one constant recent-chat id. handleRecentChat copies each
 * message's notify flag into the chat's RemarkInfo, and processAloneNotify later reads it to
 * decide whether to post a notification. The location-auth level is cached in memory and persisted
 * to shared preferences. Login results, IM notices and setLocAuth update it. A value of 0 hides
 * the locus functions and blocks their buttons.
 */
package com.garbenor.waiqing.ui.locus;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.IDObject;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.module.HttpLoginListener;
import com.garbenor.im.IMKernel;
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
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.WQUserSharedPreferenceDefine;
import com.garbenor.waiqing.activity.main.FunctionCardButtonInfo;
import com.garbenor.waiqing.activity.main.FunctionCardProvider;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.activity.main.MainActivityNewIntentHandler;
import com.garbenor.waiqing.function.FunctionFilterPlugin;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.http.LoginResultHandlePlugin;
import com.garbenor.waiqing.im.RemarkInfo;
import com.garbenor.waiqing.im.SimpleMessageNotifyProvider;
import com.garbenor.waiqing.model.LoginResult;
import com.garbenor.waiqing.settings.FunctionMessageNotifyUIPlugin;
import com.garbenor.waiqing.settings.SettingNewMessageNotifyActivity;
import com.garbenor.waiqing.ui.a.web.WebUrlOverridePlugin;
import com.garbenor.waiqing.ui.locus.yuangongfenbu.MapViewWithMarkerFencePlugin;
import com.garbenor.waiqing.ui.locus.realtimereview.RealtimeReviewLocusTabActivity;
import com.garbenor.waiqing.ui.locus.subordinatedistribute.SubordinateDistributeLocusTabActivity;
import com.garbenor.waiqing.ui.managereport.ManageReportSetActivity;
import com.garbenor.waiqing.ui.managereport.ManageReportSetPlugin;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.List;

import org.json.JSONObject;

public class LocusManager implements WebUrlOverridePlugin,IMNoticePlugin,ManageReportSetPlugin,
		RecentChatLaunchPlugin,LoginResultHandlePlugin,HttpLoginListener,FunctionMessageNotifyUIPlugin,
		StatusBarAloneNotifyPlugin,RecentChatManager.HandleRecentChat,MainActivityNewIntentHandler{
	
	/**
	 * Eagerly built singleton, so all the registrations in the private constructor run once, when
	 * the class is first used.
	 */
	private static LocusManager instance = new LocusManager();
	
	public static LocusManager getInstance(){
		return instance;
	}
	
	/**
	 * One id is shared by the recent-chat entry, its avatar, its notify provider and the
	 * jump-intent check, so every one of those lookups must use this exact value.
	 */
	final static String RecentChatId = "fenceWarning";
	
	/**
	 * Fence parsing settings with defaults; callers may override them before use, and the class
	 * does no checks of its own on them.
	 */
	private Class<? extends MapViewWithMarkerFencePlugin.FenceItem> mFenceItemClass;
	private String mFenceHttpIdKey = "uid";
	private String mFenceHttpListKey = "fence_list";
	private String mOrgDeptIdKey = "dept_id";
	
	/**
	 * -1 marks a value not yet loaded; getLocAuth then reads preferences with a default of 0,
	 * which the function filter and checkAuth treat as no permission.
	 */
	private volatile int mLocAuth = -1;
	
	private NotificationManager mNotificationManager;
	/**
	 * Takes the current value of the shared counter and increments it, so the next class reading
	 * the counter gets a different id. All fence notices reuse this one id, and each new notice
	 * replaces the last.
	 */
	private static final int NOTIFY_ID = StatusBarManager.NOTIFY_ID++;
	
	private Boolean mOffDutyStatisticHasToday;// 统计中，今日是否有数据
	
	/**
	 * Null means not yet loaded; isKeepAlive() falls back to the stored preference, default false.
	 */
	private Boolean isKeepAlive = null;
	
	private LocusManager() {

		// Fixes the recent-chat id and gives it a built-in warning avatar, since the entry has no
		// real user behind it.
		RecentChatManager.getInstance().registerConstantId(RecentChatId);
		LocalAvatar.registerAvatarResId(RecentChatId, R.drawable.default2_avatar_warning);
		LocusFunIdPluginImpl locus = new LocusFunIdPluginImpl();
		// One plugin instance serves both function ids, so filtering and card buttons behave the
		// same for each.
		FunctionManager.registerFunIdPlugin("4", locus);
		FunctionManager.registerFunIdPlugin("5", locus);
		// their screens: the on-duty review ("xbwq://navigate.native.offduty") and the staff distribution
		WQApplication.registerFunctionInfo("4", R.string.locus_onduty, R.drawable.main2_icon_4,
				R.drawable.main_floder_2, RealtimeReviewLocusTabActivity.class);
		WQApplication.registerFunctionInfo("5", R.string.locus_staff_distribution, R.drawable.main2_icon_4,
				R.drawable.main_floder_2, SubordinateDistributeLocusTabActivity.class);
		// Id "0" gets the fixed phone-business marker and name plugin defined below.
		FunctionManager.registerFunIdPlugin("0", new PhoneBusinessInfoPlugin());
		// Fence warnings use the "push_fence_warning" notify key, the same key
		// buildNotifyUIBuilder exposes as a user setting.
		XMessageRecentChatProvider.registerMessageNotifyProvider(RecentChatId, 
				new SimpleMessageNotifyProvider("push_fence_warning"));
		XApplication.addManager(MissRemindManager.getInstance());
		XApplication.addManager(StopExceptionManager.getInstance());
		mNotificationManager = (NotificationManager) XApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void setFenceItemClass(Class<? extends MapViewWithMarkerFencePlugin.FenceItem> cls){
		mFenceItemClass = cls;
	}
	
	public Class<? extends MapViewWithMarkerFencePlugin.FenceItem> getFenceItemClass(){
		return mFenceItemClass;
	}
	
	public void setFenceHttpIdKey(String key){
		mFenceHttpIdKey = key;
	}
	
	public String getFenceHttpIdKey(){
		return mFenceHttpIdKey;
	}
	
	public void setFenceHttpListKey(String key){
		mFenceHttpListKey = key;
	}
	
	public String getFenceHttpListKey(){
		return mFenceHttpListKey;
	}
	
	public void setOrgDeptIdKey(String key){
		mOrgDeptIdKey = key;
	}
	
	public String getOrgDeptIdKey(){
		return mOrgDeptIdKey;
	}
	
	@Override
	public boolean onOverrideUrlLoading(Activity activity, String url) {
		
		// Prefix tests map each native link to a screen; "history_track" alone needs an exact
		// match. False lets the caller handle the URL.
		if(url.startsWith("xbwq://navigate.native.history_analyzee")){
			SystemUtils.launchActivity(activity, OffDutyStatisticTabActivity.class);
			return true;
		}
		
		if(url.startsWith("xbwq://navigate.native.offduty")){
			SystemUtils.launchActivity(activity, RealtimeReviewLocusTabActivity.class);
			return true;
		}
		
		if(url.startsWith("xbwq://navigate.native.online")){
			SystemUtils.launchActivity(activity, SubordinateDistributeLocusTabActivity.class);
			return true;
		}
		
		// Track and mileage open the same tab activity; track passes page 1, mileage passes no
		// bundle.
		if(url.startsWith("xbwq://navigate.native.track")){
			Bundle bundle = new Bundle();
			bundle.putInt("page", 1);
			SystemUtils.launchActivity(activity, UserTrackAnalysisTabActivity.class,bundle);
			return true;
		}
		
		if(url.startsWith("xbwq://navigate.native.mileage")){
			SystemUtils.launchActivity(activity, UserTrackAnalysisTabActivity.class);
			return true;
		}
		if(url.equals("xbwq://navigate.native.history_track")){
			SystemUtils.launchActivity(activity, LocusOrgActivity.class);
			return true;
		}
		return false;
	}
	
	/**
	 * Used only when nothing was set this session: a later onHttpLogined value wins over the
	 * stored preference, and neither path writes the preference here.
	 */
	public boolean isOffDutyStatisticHasToday(){
		if(mOffDutyStatisticHasToday == null){
			mOffDutyStatisticHasToday = WQUserSharedPreferenceDefine.getBoolValue(
					"offduty_statistic", true);
		}
		return mOffDutyStatisticHasToday;
	}
	
	@Override
	public void onHttpLogined(Event event, JSONObject response) {
		// True when the login response lacks that key, and false when it is present.
		mOffDutyStatisticHasToday = response.has("fuck_today") == false;
	}

	@Override
	public void onHandleLoginResult(LoginResult result,boolean login) {
		// Caches and persists both values, so getLocAuth and isKeepAlive stay correct after a
		// restart even before the next login.
		mLocAuth = result.loc_auth;
		isKeepAlive = result.is_keep_alive;
		WQSharedPreferenceDefine.setIntValue("locauth", mLocAuth);
		WQSharedPreferenceDefine.setBooleanValue("isKeepAlive", isKeepAlive);
	}
	
	public void setLocAuth(int auth){
		mLocAuth = auth;
		WQSharedPreferenceDefine.setIntValue("locauth", mLocAuth);
	}
	
	public int getLocAuth(){
		// Lazy load; once set from preferences, a stored 0 is kept and the preference is not read
		// again.
		if(mLocAuth == -1){
			mLocAuth = WQSharedPreferenceDefine.getIntValue("locauth", 0);
		}
		return mLocAuth;
	}
	
	public boolean isKeepAlive() {
		if(isKeepAlive == null){
			isKeepAlive  = WQSharedPreferenceDefine.getBooleanValue("isKeepAlive", false);
		}
		return isKeepAlive;
	}
	
	@Override
	public boolean onLaunchRecentChat(BaseActivity activity, RecentChat recentChat) {
		// Claims only the fence-warning entry and returns false for any other id, so those chats
		// open their usual screen.
		if(RecentChatId.equals(recentChat.getId())){
			SystemUtils.launchActivity(activity, FenceWarningActivity.class);
			return true;
		}
		return false;
	}
	
	public void clearUnread(){
		// The unread count is cleared at once; the tag table is emptied on a background thread,
		// after which the next warning for any uid counts as unread again.
		RecentChatManager.getInstance().clearUnreadMessageCount(RecentChatId);
        XApplication.runOnBackground(new Runnable() {
            
            @Override
            public void run() {
                XDB.getInstance().deleteAll(UnreadTag.class, true);
            }
        });
	}
	
	@Override
	public void onAddSetItem(ManageReportSetActivity activity) {
		// Three report settings items; the keys "online", "location" and "onduty" identify them to
		// ManageReportSetActivity.
		activity.registerSetItem("online", R.drawable.main2_icon_4, 
				activity.getString(R.string.locus_staff_distribution), true);
		activity.registerSetItem("location", R.drawable.main2_icon_4, 
				activity.getString(R.string.locus_report), true);
		activity.registerSetItem("onduty", R.drawable.main2_icon_4, 
				activity.getString(R.string.locus_onduty), true);
	}
	
	@Override
	public void buildNotifyUIBuilder(SettingNewMessageNotifyActivity.NotifyUIBuilder builder) {
		// Sort key 30 sets this item's place among the other notify settings.
		builder.addInfoItem("push_fence_warning", 
				R.string.locus_receive_fence_warning_msg)
				.setSortKey(30);
	}
	
	@Override
	public void onHandleIMNotice(IMNotice imNotice) {
		if("fence_warning".equals(imNotice.mType)){
			try {
				// The notice content must be JSON matching FenceWarning; a parse or database
				// failure is printed and the notice is dropped.
				FenceWarning warning = JsonParseUtils.buildObject(FenceWarning.class, new JSONObject(imNotice.mContent));
				XMessage msg = IMGlobalSetting.msgFactory.createXMessage(XMessage.buildMessageId(), -1);
				msg.setUserId(RecentChatId);
				msg.setUserName(WUtils.getString(R.string.fence_warning));
				// Content is the user name, a comma, then getTimeShow(time) and the off-work text.
				msg.setContent(warning.name + "," + 
						getTimeShow(warning.time) + 
						WUtils.getString(R.string.locus_realtimereview_offwork));
				msg.setSendTime(XApplication.getFixSystemTime());
				
				// An UnreadTag per uid means only the first warning for a user counts as unread;
				// later ones arrive read until clearUnread deletes the tags.
				UnreadTag tag = XDB.getInstance().readById(warning.uid, UnreadTag.class, true);
				msg.setReaded(tag != null);
				if(msg.isReaded() == false){
					XDB.getInstance().updateOrInsert(new UnreadTag(warning.uid), true);
				}
				// Subtype "0" becomes a true extra object; handleRecentChat turns it into
				// RemarkInfo.needNotify, which gates the status-bar notice.
				msg.setExtObj("0".equals(imNotice.mSubType));
				AndroidEventManager.getInstance().runEvent(EventCode.HandleRecentChat, msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if("locauthchange".equals(imNotice.mType)){
			// Updates and raises the UI event only on a real change, so duplicate notices cause no
			// redraw.
			int auth = SystemUtils.safeParseInt(imNotice.mSubType);
			if(getLocAuth() != auth){
				setLocAuth(auth);
				// After this the function filter and card buttons see the new value through
				// getLocAuth.
				AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_UpdateFunctionUI);
			}
		}
	}
	
	@Override
	public boolean processAloneNotify(StatusBarManager statusBarManager,
			RecentChat recentChat) {
		if(RecentChatId.equals(recentChat.getId())){
			RemarkInfo remarkInfo = (RemarkInfo) recentChat.getExtraObj();
			// Returns true for this id even when no notice is posted, so StatusBarManager does not
			// handle the entry itself.
			if(remarkInfo != null && remarkInfo.needNotify){
				Notification notify = SystemUtils.getNotification(
						recentChat.getName(), R.drawable.ic_launcher, 
						recentChat.getContent(), recentChat.getContent(), 
						statusBarManager.getPendingIntent(recentChat.getId(), recentChat.getName(), recentChat.getActivityType()));
				// The badge number is the app-wide launcher unread count, not this chat's count.
				notify.number = XApplication.getApplication().getLauncherUnreadCount();
				// Assigning replaces any flags the helper set; the notice disappears once tapped.
				notify.flags = Notification.FLAG_AUTO_CANCEL;
				mNotificationManager.notify(NOTIFY_ID,notify);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void cleanAloneNotify(StatusBarManager statusBarManager) {
		mNotificationManager.cancel(NOTIFY_ID);
	}
	
	@Override
	public void handleRecentChat(RecentChat recentChat, Object data) {
		if(RecentChatId.equals(recentChat.getId())){
			XMessage msg = (XMessage) data;
			RemarkInfo remarkInfo = (RemarkInfo) recentChat.getExtraObj();
			if(remarkInfo == null){
				remarkInfo = new RemarkInfo();
			}
			// Any extra object that is null or not true leaves needNotify false, so messages built
			// without one, such as those from freshNotice, post no notice.
			remarkInfo.needNotify = msg.getExtObj() != null && (Boolean)msg.getExtObj();
			recentChat.setExtraObj(remarkInfo);
		}
	}
	
	@Override
	public boolean onHandleMainActivityNewIntent(MainActivity activity,
			Intent intent) {
		Bundle bundle = intent.getBundleExtra("jump");
		// Main activity intents that carry a "jump" bundle whose id is this chat's id open the
		// warning list directly.
		if(bundle != null && RecentChatId.equals(bundle.get("id"))){
			SystemUtils.launchActivity(activity, FenceWarningActivity.class);
			return true;
		}
		return false;
	}

	/**
	 * Its id is the warned user's uid, so one row per user marks that a warning was already
	 * counted as unread.
	 */
	private static class UnreadTag extends IDObject{
		private static final long serialVersionUID = 1L;

		public UnreadTag(String id) {
			super(id);
		}
	}
	
	private static class FenceWarning{
		String uid;
		/**
		 * Treated as seconds: getTimeShow multiplies it by 1000 before its day checks.
		 */
		long time;
		String name;
	}
	
	private static class LocusFunIdPluginImpl implements FunctionFilterPlugin,FunctionCardProvider{

		@Override
		public boolean isFilterFunction(String funId) {
			// Ignores funId, so ids 4 and 5 are both filtered exactly when getLocAuth() is 0.
			return LocusManager.getInstance().getLocAuth() == 0;
		}

		@Override
		public String getFunName() {
			return null;
		}

		@Override
		public void onCreateFunctionCardButtonInfo(String funId,
				final BaseActivity activity,
				List<FunctionCardButtonInfo> listButtonInfo) {
			listButtonInfo.add(new FunctionCardButtonInfo(activity.getString(R.string.locus_my_line),
					new View.OnClickListener() {
				
						@Override
						public void onClick(View v) {
							// Auth is checked again on click, since a locauthchange notice can
							// revoke it after the card was built.
							if(checkAuth()){
								SystemUtils.launchIDAndNameActivity(activity, LocusActivity.class, IMKernel.getLocalUser(), WUtils.getSelfName());
							}
						}
					}));
			listButtonInfo.add(new FunctionCardButtonInfo(activity.getString(R.string.locus_staff_distribution),
					new View.OnClickListener() {
				
						@Override
						public void onClick(View v) {
							if(checkAuth()){
								SystemUtils.launchActivity(activity, SubordinateDistributeLocusTabActivity.class);
							}
						}
					}));
		}
		
		private boolean checkAuth(){
			if(LocusManager.getInstance().getLocAuth() == 0){
				ToastManager.getInstance(XApplication.getApplication()).show(R.string.locus_no_auth);
				return false;
			}
			return true;
		}
		
	}
	
	/**
	 * Fixed look for the id "0" business: grey marker and phone icon, with detail always allowed,
	 * whatever the business info.
	 */
	private static class PhoneBusinessInfoPlugin implements LocusBusinessUIPlugin,LocusBusinessNamePlugin{

		@Override
		public int getMapMarkerResId(BusinessInfo businessInfo) {
			return R.drawable.selector_track_map2_grey;
		}

		@Override
		public int getMapMarkerTextSelectColor(BusinessInfo businessInfo) {
			return 0xFF868686;
		}

		@Override
		public String getBusinessName(String businessId) {
			return WUtils.getString(R.string.locus_change_phone);
		}

		@Override
		public boolean canLaunchDetail(String businessId, BusinessDataGroup dataGroup) {
			return true;
		}

		@Override
		public int getGroupDataIcon(BusinessDataGroup dataGroup) {
			return 0;
		}

		@Override
		public int getListModeIcon(BusinessInfo businessInfo) {
			return R.drawable.track_timeline_phone;
		}
		
	}
	
	/**
	 * Rebuilds the fence-warning preview from an off-duty record as a read message; it keeps the
	 * chat's current time when the entry exists, so refreshing does not move it forward.
	 */
	public void freshNotice(FenceWarningActivity.OffDutyRecord off){
		RecentChatManager instance = RecentChatManager.getInstance();
		RecentChat recentChat = instance.getRecentChat(RecentChatId);
		XMessage msg = IMGlobalSetting.msgFactory.createXMessage(XMessage.buildMessageId(), -1);
		msg.setUserId(RecentChatId);
		msg.setUserName(WUtils.getString(R.string.fence_warning));
		msg.setContent(off.uname + "," + getTimeShow(off.leave_ts) + 
				WUtils.getString(R.string.locus_realtimereview_offwork));
		msg.setReaded(true);
		if(recentChat != null){
			msg.setSendTime(recentChat.getTime());
		}
		
		AndroidEventManager.getInstance().runEvent(EventCode.HandleRecentChat, msg);
	}
	
	private String getTimeShow(long ts){
		// Example: ts 1,700 becomes 1,700,000 ms for the day checks, while the format calls
		// receive ts unchanged. Today and yesterday get a word prefix and hour-minute; older times
		// use the month-day pattern.
		long touchTime = ts * 1000;
		if(DateUtils.isToday(touchTime)){
			return WUtils.getString(R.string.today) + 
					DateFormatUtils.format(ts,DateFormatUtils.getHm());
		}else if(DateUtils.isYestoday(touchTime)){
			return WUtils.getString(R.string.yesterday) + 
					DateFormatUtils.format(ts,DateFormatUtils.getHm());
		}else{
			return DateFormatUtils.format(ts, DateFormatUtils.getBarsMd());
		}
	}
}
