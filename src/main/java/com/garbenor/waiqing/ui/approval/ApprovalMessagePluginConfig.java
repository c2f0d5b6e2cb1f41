package com.garbenor.waiqing.ui.approval;

import android.os.Bundle;

import com.garbenor.im.MessageTypeProcessor;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.IMMessageAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.im.ApplyMessageTypeProcessor;
import com.garbenor.waiqing.im.MessageApplyItem;
import com.garbenor.waiqing.im.WQMessageUtils;
import com.garbenor.waiqing.im.ui.ApplyViewLeftProvider;
import com.garbenor.waiqing.im.ui.ApplyViewRightProvider;
import com.garbenor.waiqing.im.ui.FunMessagePluginConfig;

/**
 * The message that a request of the function was approved or rejected: the request's card with
 * its approval status, which opens the request's detail. getBodyType() runs in the constructor,
 * before a subclass's fields are set.
 */
public abstract class ApprovalMessagePluginConfig extends FunMessagePluginConfig {

	public ApprovalMessagePluginConfig(int messageType, String funId) {
		super(messageType, funId);
		setBodyType(getBodyType());
	}

	public abstract String getBodyType();

	@Override
	public MessageTypeProcessor createMessageTypeProcessor() {
		return new ApplyMessageTypeProcessor();
	}

	@Override
	public void onAddMessageViewProvider(IMMessageAdapter adapter) {
		ApplyMessagePluginConfig.ApplyUIDelegate delegate = new ApplyMessagePluginConfig.ApplyUIDelegate(
				(ChatActivity) adapter.getContext(), mFunId);
		adapter.addIMMessageViewProvider(new ApplyViewLeftProvider(mMessageType, delegate));
		adapter.addIMMessageViewProvider(new ApplyViewRightProvider(mMessageType, delegate));
	}

	@Override
	public void onOpenMessage(XMessage message, ChatActivity activity) {
		MessageApplyItem item = WQMessageUtils.getMessageApplyItem(message);
		if (item != null) {
			Bundle bundle = new Bundle();
			bundle.putString("id", item.getId());
			FunUtils.launchDetailActivity(activity, mFunId, bundle);
		}
	}
}
