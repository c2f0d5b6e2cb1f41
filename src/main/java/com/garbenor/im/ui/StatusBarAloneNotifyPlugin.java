package com.garbenor.im.ui;

import com.garbenor.core.module.AppBaseListener;
import com.garbenor.im.recentchat.RecentChat;

/**
 * Shows the status bar notification of its own conversations (true: the conversation is its own and
 * gets no common notification).
 */
public interface StatusBarAloneNotifyPlugin extends AppBaseListener{

	public boolean processAloneNotify(StatusBarManager statusBarManager, RecentChat recentChat);

	public void cleanAloneNotify(StatusBarManager statusBarManager);
}
