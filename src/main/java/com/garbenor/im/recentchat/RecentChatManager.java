package com.garbenor.im.recentchat;

import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.module.AppBaseListener;
import com.garbenor.core.module.UserInitialListener;
import com.garbenor.core.module.UserReleaseListener;
import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.ActivityType;
import com.garbenor.im.ui.StatusBarManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The user's recent chats. Each message handed to the HandleRecentChat event (param: the XMessage)
 * updates its conversation's entry (made when missing): name, last text and time, and the unread count
 * of a message not read; the HandleRecentChat managers then add what they keep for it, and a new unread
 * message the conversation notifies of goes to the status bar. DB_DeleteMessage (param: the
 * conversation id) clears a conversation's messages. System conversations (constant ids) may have a
 * default entry that shows before any message.
 */
public class RecentChatManager implements UserInitialListener, UserReleaseListener{

	private static RecentChatManager instance;

	public static synchronized RecentChatManager getInstance(){
		if(instance == null){
			instance = new RecentChatManager();
		}
		return instance;
	}

	private final Set<String> mConstantIds = new HashSet<String>();
	private final HashMap<String, DefaultRecentChatCreator> mMapIdToDefaultCreator = new HashMap<String, DefaultRecentChatCreator>();
	private final LinkedHashMap<String, RecentChat> mMapIdToRecentChat = new LinkedHashMap<String, RecentChat>();
	private final HashMap<String, List<XMessage>> mMapIdToMessages = new HashMap<String, List<XMessage>>();

	private RecentChatManager(){
		XApplication.addManager(this);
		AndroidEventManager.getInstance().registerEventRunner(EventCode.HandleRecentChat, new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
				XMessage msg = event.findParam(XMessage.class);
				if(msg != null){
					handleMessage(msg);
					event.setSuccess(true);
				}
			}
		});
		AndroidEventManager.getInstance().registerEventRunner(EventCode.DB_DeleteMessage, new EventManager.OnEventRunner() {
			@Override
			public void onEventRun(Event event) throws Exception {
				String id = (String)event.getParamAtIndex(0);
				deleteMessages(id);
				event.setSuccess(true);
			}
		});
	}

	public synchronized void registerConstantId(String id){
		mConstantIds.add(id);
	}

	public synchronized boolean isConstantId(String id){
		return mConstantIds.contains(id);
	}

	public void registerDefaultLoadRecentChat(String id, DefaultRecentChatCreator creator){
		synchronized (this) {
			mMapIdToDefaultCreator.put(id, creator);
		}
		if(IMKernel.getInstance().isUserInitial()){
			loadDefaultRecentChats();
		}
	}

	public synchronized RecentChat getRecentChat(String id){
		return mMapIdToRecentChat.get(id);
	}

	/**
	 * The recent chats, newest first.
	 */
	public synchronized List<RecentChat> getRecentChats(){
		List<RecentChat> list = new ArrayList<RecentChat>(mMapIdToRecentChat.values());
		Collections.sort(list, new Comparator<RecentChat>() {
			@Override
			public int compare(RecentChat lhs, RecentChat rhs) {
				return Long.compare(rhs.getTime(), lhs.getTime());
			}
		});
		return list;
	}

	/**
	 * The messages of a conversation, oldest first.
	 */
	public synchronized List<XMessage> getMessages(String id){
		List<XMessage> list = mMapIdToMessages.get(id);
		return list == null ? new ArrayList<XMessage>() : new ArrayList<XMessage>(list);
	}

	public synchronized int getUnreadMessageCount(){
		int count = 0;
		for(RecentChat rc : mMapIdToRecentChat.values()){
			count += rc.getUnreadMessageCount();
		}
		return count;
	}

	public void clearUnreadMessageCount(String id){
		synchronized (this) {
			RecentChat rc = mMapIdToRecentChat.get(id);
			if(rc == null || rc.getUnreadMessageCount() == 0){
				return;
			}
			rc.setUnreadMessageCount(0);
			List<XMessage> messages = mMapIdToMessages.get(id);
			if(messages != null){
				for(XMessage m : messages){
					m.setReaded(true);
				}
			}
		}
	}

	/**
	 * Opens the screen of the recent chat through the first RecentChatLaunchPlugin that knows it;
	 * false when none does.
	 */
	public boolean launchRecentChat(BaseActivity activity, RecentChat recentChat){
		for(RecentChatLaunchPlugin p : XApplication.getManagers(RecentChatLaunchPlugin.class)){
			if(p.onLaunchRecentChat(activity, recentChat)){
				clearUnreadMessageCount(recentChat.getId());
				return true;
			}
		}
		return false;
	}

	void handleMessage(XMessage msg){
		String id = msg.getUserId();
		if(TextUtils.isEmpty(id)){
			return;
		}
		RecentChat rc;
		boolean notify;
		synchronized (this) {
			rc = mMapIdToRecentChat.get(id);
			if(rc == null){
				rc = new RecentChat(id);
				rc.setActivityType(ActivityType.Single);
				mMapIdToRecentChat.put(id, rc);
			}
			if(!TextUtils.isEmpty(msg.getUserName())){
				rc.setName(msg.getUserName());
			}
			rc.setContent(msg.getContent());
			if(msg.getSendTime() > 0){
				rc.setTime(msg.getSendTime());
			}
			notify = !msg.isReaded() && !msg.isFromSelf();
			if(notify){
				rc.setUnreadMessageCount(rc.getUnreadMessageCount() + 1);
			}
			List<XMessage> messages = mMapIdToMessages.get(id);
			if(messages == null){
				messages = new ArrayList<XMessage>();
				mMapIdToMessages.put(id, messages);
			}
			messages.add(msg);
		}
		for(HandleRecentChat h : XApplication.getManagers(HandleRecentChat.class)){
			h.handleRecentChat(rc, msg);
		}
		if(notify && XMessageRecentChatProvider.isNotify(msg)){
			StatusBarManager.getInstance().notify(rc);
		}
	}

	void deleteMessages(String id){
		synchronized (this) {
			mMapIdToMessages.remove(id);
			RecentChat rc = mMapIdToRecentChat.get(id);
			if(rc != null){
				rc.setContent(null);
				rc.setUnreadMessageCount(0);
			}
		}
	}

	@Override
	public void onUserInitial(String userId, boolean autoLogin) {
		loadDefaultRecentChats();
	}

	private void loadDefaultRecentChats(){
		List<String> ids;
		synchronized (this) {
			ids = new ArrayList<String>(mMapIdToDefaultCreator.keySet());
		}
		for(String id : ids){
			DefaultRecentChatCreator creator;
			synchronized (this) {
				if(mMapIdToRecentChat.containsKey(id)){
					continue;
				}
				creator = mMapIdToDefaultCreator.get(id);
			}
			RecentChat rc = creator.createDefaultRecentChat(id);
			if(rc != null){
				synchronized (this) {
					mMapIdToRecentChat.put(id, rc);
				}
			}
		}
	}

	@Override
	public void onUserRelease(String userId) {
		synchronized (this) {
			mMapIdToRecentChat.clear();
			mMapIdToMessages.clear();
		}
		StatusBarManager.getInstance().clear();
	}

	/**
	 * Told of each message that updates a recent chat (data: the XMessage).
	 */
	public static interface HandleRecentChat extends AppBaseListener{
		public void handleRecentChat(RecentChat recentChat, Object data);
	}
}
