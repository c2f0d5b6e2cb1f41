package com.garbenor.waiqing.push;

import com.garbenor.core.module.AppBaseListener;

import org.jivesoftware.smack.packet.Message;

/**
 * Says whether a pushed chat message is kept out of the status bar (true: no notification).
 */
public interface MessagePushFilterPlugin extends AppBaseListener{

	public boolean isFilterMessage(Message m);
}
