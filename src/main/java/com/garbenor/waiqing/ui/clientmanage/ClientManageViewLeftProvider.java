/*
 * Renders client-card chat messages of one message type. acceptHandle takes only messages of
 * mMsgType that the local user did not send. onSetViewHolder inflates the title and content layout
 * into the holder's content view and keeps its two text views. onUpdateView then fills the title
 * from the message's "cli_name" extra and the body from the message text.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garbenor.im.XMessage;
import com.garbenor.im.ui.messageviewprovider.CommonViewProvider;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing_core.R;

/**
 * A client card in the chat (a client message from someone else): the client's name above the
 * message text. Tapping it opens the client (ClientManageMessagePluginConfig.onOpenMessage).
 */
public class ClientManageViewLeftProvider extends CommonViewProvider<ClientManageViewLeftProvider.ViewHolder>{
	
	/**
	 * This is the message type both card providers accept; the right-hand subclass reads it too.
	 */
	protected int mMsgType;
	
	public ClientManageViewLeftProvider(int msgType){
		mMsgType = msgType;
	}

	@Override
	public boolean acceptHandle(XMessage msg) {
		return !msg.isFromSelf() && msg.getType() == mMsgType;
	}
	
	@Override
	protected ViewHolder onCreateViewHolder() {
		return new ViewHolder();
	}
	
	@Override
	protected void onSetViewHolder(View view, ViewHolder vh, XMessage msg) {
		super.onSetViewHolder(view, vh, msg);
		View contentView = LayoutInflater.from(view.getContext()).inflate(R.layout.message_content_h5, null);
		vh.mTextViewTitle = (TextView)contentView.findViewById(R.id.tvTitle);
		vh.mTextViewContent = (TextView)contentView.findViewById(R.id.tvContent);
		vh.mContentView.addView(contentView);
	}
	
	@Override
	protected void onUpdateView(ViewHolder vh, XMessage msg) {
		Object obj = msg.getExtObj();
		// The title is left empty when the message's extra object is not a Propertys.
		vh.mTextViewTitle.setText(obj instanceof Propertys ? ((Propertys) obj).getStringValue("cli_name") : null);
		vh.mTextViewContent.setText(msg.getContent());
	}
	
	static class ViewHolder extends CommonViewProvider.CommonViewHolder{
		TextView mTextViewTitle;
		TextView mTextViewContent;
	}
}
