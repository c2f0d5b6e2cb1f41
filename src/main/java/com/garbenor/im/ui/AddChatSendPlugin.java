package com.garbenor.im.ui;

import com.garbenor.core.module.AppBaseListener;

/**
 * An app plugin (a manager) that adds its send plugin to each chat screen, or none (null).
 */
public interface AddChatSendPlugin extends AppBaseListener{
	public SendPlugin onCreateChatSendPlugin(ChatActivity activity);
}
