package com.garbenor.im.recentchat;

import com.garbenor.im.MessageNotifyManager;
import com.garbenor.im.XMessage;

import java.util.HashMap;

/**
 * Says whether a new message of a conversation is notified in the status bar: the conversation's
 * provider when it registered one, else the conversation's own notify setting.
 */
public class XMessageRecentChatProvider {

	private static final HashMap<String, MessageNotifyProvider> sMapIdToProvider = new HashMap<String, MessageNotifyProvider>();

	public static synchronized void registerMessageNotifyProvider(String id, MessageNotifyProvider provider){
		sMapIdToProvider.put(id, provider);
	}

	public static boolean isNotify(XMessage msg){
		MessageNotifyProvider provider;
		synchronized (XMessageRecentChatProvider.class) {
			provider = sMapIdToProvider.get(msg.getUserId());
		}
		if(provider != null){
			return provider.isNotify(msg);
		}
		return MessageNotifyManager.getInstance().isNotify(msg.getUserId());
	}

	public static interface MessageNotifyProvider{
		public boolean isNotify(XMessage msg);
	}
}
