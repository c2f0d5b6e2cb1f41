package com.garbenor.waiqing.im.ui;

import android.content.Context;
import android.text.TextUtils;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.im.MessagePlugin;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.IMMessageAdapter;

/**
 * A message type of a function (mFunId): in each chat screen it adds its message views and opens a
 * tapped message of its type (onOpenMessage).
 */
public abstract class FunMessagePluginConfig extends MessagePlugin.PluginConfig
	implements ChatActivity.AddMessageViewProviderPlugin,ChatActivity.ChatActivityInitFinishPlugin,ChatActivity.MessageOpener{

	protected String mFunId;

	public FunMessagePluginConfig(int messageType, String funId) {
		super(messageType);
		mFunId = funId;
	}

	@Override
	public ActivityBasePlugin createChatActivityPlugin(ChatActivity activity) {
		return this;
	}

	@Override
	public void onChatActivityInitFinish(ChatActivity activity) {
		activity.registerMessageOpener(mMessageType, this);
	}

	@Override
	public abstract void onAddMessageViewProvider(IMMessageAdapter adapter);

	@Override
	public abstract void onOpenMessage(XMessage message, ChatActivity activity);

	/**
	 * The text of the message: its content, followed by the type's suffix.
	 */
	public String getContent(Context context, XMessage message){
		String suffix = getContentSuffix(message);
		return TextUtils.isEmpty(suffix) ? message.getContent() : message.getContent() + suffix;
	}

	public String getContentSuffix(XMessage message){
		return "";
	}

	public String getSimpleContentSuffix(XMessage message){
		return "";
	}
}
