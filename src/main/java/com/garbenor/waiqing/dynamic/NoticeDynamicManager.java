/*
 * Puts dynamic notices into the IM recent-chat list as one fixed conversation. Loading the class
 * creates the single instance and registers it with the application. The private constructor
 * registers the conversation id, default chat creator, avatar and notify provider with their
 * managers. Incoming notices of the matching type become messages on that conversation, and
 * opening it launches the notice list. The notification and settings hooks share one push config
 * key.
 */
package com.garbenor.waiqing.dynamic;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.EventCode;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMConfigManager;
import com.garbenor.im.IMNotice;
import com.garbenor.im.IMNoticePlugin;
import com.garbenor.im.XMessage;
import com.garbenor.im.recentchat.DefaultRecentChatCreator;
import com.garbenor.im.recentchat.RecentChat;
import com.garbenor.im.recentchat.RecentChatLaunchPlugin;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.im.recentchat.XMessageRecentChatProvider;
import com.garbenor.im.ui.IMGlobalSetting;
import com.garbenor.im.ui.LocalAvatar;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.im.SyncRecentChatManager;
import com.garbenor.waiqing.settings.FunctionMessageNotifyUIPlugin;
import com.garbenor.waiqing.settings.SettingNewMessageNotifyActivity;
import com.garbenor.waiqing.utils.WUtils;

public class NoticeDynamicManager implements IMNoticePlugin,RecentChatLaunchPlugin,
		SyncRecentChatManager.SyncConstantIdNameProvider,DefaultRecentChatCreator,FunctionMessageNotifyUIPlugin,
		XMessageRecentChatProvider.MessageNotifyProvider{

	public static final String Notice_Dynamic = "dynamic";
	/**
	 * The notice type, conversation id and push key suffix are all the same string, so the key
	 * becomes "push_dynamic".
	 */
	public static final String Id = Notice_Dynamic;
	public static final String PushKey_Dynamic = "push_" + Notice_Dynamic;
	static{
		// Runs once, when the class is loaded, so the constructor's registrations happen once.
		XApplication.addManager(new NoticeDynamicManager());
	}
	
	private NoticeDynamicManager(){
	    RecentChatManager.getInstance().registerConstantId(Id);
		RecentChatManager.getInstance().registerDefaultLoadRecentChat(Id, this);
		LocalAvatar.registerAvatarResId(Id, R.drawable.default_avatar_xiaobu);
		XMessageRecentChatProvider.registerMessageNotifyProvider(Id, this);
	}
	
	@Override
	public void onHandleIMNotice(IMNotice n) {
	    if(Notice_Dynamic.equals(n.mType)){
            // Each notice gets a fresh message id. The message is tagged with the conversation id
            // and the localized notice name, so the recent-chat event files it under this
            // conversation.
            XMessage m = IMGlobalSetting.msgFactory.createXMessage(XMessage.buildMessageId(), -1);
            m.setUserId(Id);
            m.setUserName(WUtils.getString(R.string.notice_dynamic));
            m.setContent(n.mContent);
            m.setSendTime(n.mTime);
            AndroidEventManager.getInstance().runEvent(EventCode.HandleRecentChat, m);
        }
	}
	
	@Override
	public boolean accept(String constantId) {
		return Id.equals(constantId);
	}
	
	@Override
	public String getName() {
		return XApplication.getApplication().getString(R.string.notice_dynamic);
	}
	
	@Override
	public boolean onLaunchRecentChat(BaseActivity activity, RecentChat recentchat) {
		// Returns true only for this conversation, after launching the notice list; any other id
		// is left unhandled.
		if(Id.equals(recentchat.getId())){
			SystemUtils.launchActivity(activity, NoticeDynamicActivity.class);
			return true;
		}
		return false;
	}
	
	@Override
	public RecentChat createDefaultRecentChat(String id) {
	    RecentChat rc = new RecentChat(id);
	    rc.setName(WUtils.getString(R.string.notice_dynamic));
	    rc.setTime(XApplication.getFixSystemTime());
		return rc;
	}
	
	@Override
	public void buildNotifyUIBuilder(SettingNewMessageNotifyActivity.NotifyUIBuilder builder) {
		// Adds the push toggle to the settings screen under the same key that isNotify reads.
		builder.addInfoItem(PushKey_Dynamic, R.string.notify_dynamic_push)
				.setSortKey(50);
	}
	
	@Override
	public boolean isNotify(XMessage msg) {
		// The message itself is ignored; the answer is the user's push setting, which defaults to
		// true when it was never set.
		return IMConfigManager.getInstance().isNotify(PushKey_Dynamic , true);
	}

}
