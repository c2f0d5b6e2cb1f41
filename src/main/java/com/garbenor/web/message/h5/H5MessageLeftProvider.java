/*
 * Renders H5-type chat messages in the chat list. The adapter first asks acceptHandle whether this
 * provider applies, then builds a holder once per row through onCreateViewHolder and
 * onSetViewHolder, and refreshes it on each bind through onUpdateView.
 */
package com.garbenor.web.message.h5;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garbenor.im.XMessage;
import com.garbenor.im.ui.messageviewprovider.CommonViewProvider;
import com.garbenor.web.R;
import com.garbenor.web.message.XMessageType;

public class H5MessageLeftProvider extends CommonViewProvider<ViewHolder>{

	@Override
	public boolean acceptHandle(XMessage msg) {
		msg.isFromSelf();
		// The claim depends on the type code alone, so a message is accepted whether or not it
		// came from this user.
		return msg.getType() == XMessageType.TYPE_H5;
	}
	
	@Override
	protected ViewHolder onCreateViewHolder() {
		return new ViewHolder();
	}
	
	@Override
	protected void onSetViewHolder(View view, ViewHolder vh, XMessage msg) {
		super.onSetViewHolder(view, vh, msg);
		
		// The inflated title/content block is added into the holder's content container, which the
		// superclass fills in before this point.
		View contentView = LayoutInflater.from(view.getContext()).inflate(R.layout.message_content_h5, null);
		vh.mTextViewTitle = (TextView)contentView.findViewById(R.id.tvTitle);
		vh.mTextViewContent = (TextView)contentView.findViewById(R.id.tvContent);
		vh.mContentView.addView(contentView);
	}
	
	@Override
	protected void onUpdateView(ViewHolder vh, XMessage msg) {
		// Content and display name are the values onParseReceiveAttribute writes when the message
		// arrives.
		vh.mTextViewContent.setText(msg.getContent());
		vh.mTextViewTitle.setText(msg.getDisplayName());
	}
}
