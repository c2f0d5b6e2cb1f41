package com.garbenor.im.recentchat;

/**
 * Makes the entry a system conversation shows before it has any message.
 */
public interface DefaultRecentChatCreator {

	public RecentChat createDefaultRecentChat(String id);
}
