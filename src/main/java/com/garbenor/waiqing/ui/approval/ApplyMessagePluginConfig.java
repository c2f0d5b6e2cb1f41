/*
 * Base for chat plugins that show approval requests as messages. The constructor records the
 * subclass's body type. onAddMessageViewProvider builds one UI delegate, and onInitApplyUIDelegate
 * registers the detail HTTP runner and binds a handler to each event code the subclass supplies.
 * That delegate is shared by the left and right view providers. Opening a message launches the
 * function's detail screen with the request id.
 */
package com.garbenor.waiqing.ui.approval;

import android.os.Bundle;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.MessageTypeProcessor;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.ChatActivity;
import com.garbenor.im.ui.IMMessageAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.im.ApplyMessageTypeProcessor;
import com.garbenor.waiqing.im.MessageApplyItem;
import com.garbenor.waiqing.im.WQMessageUtils;
import com.garbenor.waiqing.im.ui.ApplyViewHolder;
import com.garbenor.waiqing.im.ui.ApplyViewLeftProvider;
import com.garbenor.waiqing.im.ui.ApplyViewRightProvider;
import com.garbenor.waiqing.im.ui.FunMessagePluginConfig;

public abstract class ApplyMessagePluginConfig extends FunMessagePluginConfig{

	public ApplyMessagePluginConfig(int messageType, String funid) {
		super(messageType, funid);
		// getBodyType is abstract and runs inside this constructor, before any subclass fields are
		// initialised, so implementations must not depend on subclass state.
		setBodyType(getBodyType());
	}
	
	@Override
	public void onOpenMessage(XMessage message, ChatActivity activity) {
		// A message that carries no apply item is ignored.
		MessageApplyItem item = WQMessageUtils.getMessageApplyItem(message);
		if(item != null){
			Bundle bundle = new Bundle();
			// "id" is the key ApprovalDetailActivity reads when it gets no "data" extra.
			bundle.putString("id", item.getId());
			FunUtils.launchDetailActivity(activity, mFunId, bundle);
		}
	}
	
	/**
	 * Draws the status using IM styling from the request status and whether the current user
	 * approved it.
	 */
	public static class ApplyUIDelegate extends ApplyViewLeftProvider.ApplyViewUIDelegate{

		public ApplyUIDelegate(ChatActivity activity, String funid) {
			super(activity, funid);
		}
		
		@Override
		public void onSetStatus(ApplyViewHolder holder,MessageApplyItem item){
			ApprovalSetAdapter.setStatusForIM(holder.mTextViewStatus, item.mStatus, item.mMeApproved);
		}
	}

	@Override
	public void onAddMessageViewProvider(IMMessageAdapter adapter) {
		// The cast assumes the adapter lives in a ChatActivity.
		ApplyUIDelegate delegate = new ApplyUIDelegate((ChatActivity) adapter.getContext(), mFunId);
		onInitApplyUIDelegate(delegate);
		// Both providers share one delegate, so both render status and handle events the same way.
		adapter.addIMMessageViewProvider(new ApplyViewLeftProvider(mMessageType, delegate));
		adapter.addIMMessageViewProvider(new ApplyViewRightProvider(mMessageType, delegate));
	}

	@Override
	public MessageTypeProcessor createMessageTypeProcessor() {
		return new ApplyMessageTypeProcessor();
	}
	
	public abstract String getBodyType();
	
	public abstract String getDetailCode();
	public abstract XHttpRunner getDetailRunner();
	public abstract String getModifyCode();
	public abstract String getApprovalCode();
	public abstract String getDeleteCode();
	
	/**
	 * Registers the runner before binding handlers, so the detail code has a runner by the time
	 * the delegate pushes it. The detail handler wraps the simple handler. Modify and approval use
	 * the simple handler directly.
	 */
	protected void onInitApplyUIDelegate(ApplyViewLeftProvider.ApplyViewUIDelegate delegate){
		AndroidEventManager.getInstance().registerEventRunner(getDetailCode(), getDetailRunner());
		
		delegate.setDetailEventCode(getDetailCode())
		.addApplyEventHandler(getDetailCode(), new ApplyViewLeftProvider.DetailApplyEventHandler(new ApplyViewLeftProvider.SimpleMessageApplyItemDetailApplyEventHandler()))
		.addApplyEventHandler(getDeleteCode(), new ApplyViewLeftProvider.DeleteApplyEventHandler())
		.addApplyEventHandler(getModifyCode(), new ApplyViewLeftProvider.SimpleMessageApplyItemDetailApplyEventHandler())
		.addApplyEventHandler(getApprovalCode(), new ApplyViewLeftProvider.SimpleMessageApplyItemDetailApplyEventHandler());
	}

	@Override
	public String getContentSuffix(XMessage message) {
		return getSimpleContentSuffix(message);
	}

}
