/*
 * Builds the shared frame of a message row and leaves the content to a subclass. getView inflates
 * the right or left frame only when there is no row to reuse, fills the holder once through
 * onSetViewHolder and keeps it in the view's tag. On every call it then resets avatar, name, time
 * and background before onUpdateView fills the content, so no field keeps a recycled row's old
 * value.
 */
package com.garbenor.im.ui.messageviewprovider;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.im.IMKernel;
import com.garbenor.im.XMessage;
import com.garbenor.im.ui.IMMessageAdapter;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing_core.R;

/**
 * The common frame of a chat message: the sender's avatar and name, the time, and the content area
 * (mContentView) that a subclass fills; a message of the local user shows on the right.
 */
public abstract class CommonViewProvider<VH extends CommonViewProvider.CommonViewHolder> implements IMMessageAdapter.IMMessageViewProvider{

	public static class CommonViewHolder{
		public ImageView mImageViewAvatar;
		public TextView mTextViewName;
		public TextView mTextViewTime;
		public FrameLayout mContentView;
	}

	@Override
	public abstract boolean acceptHandle(XMessage msg);

	protected abstract VH onCreateViewHolder();

	protected abstract void onUpdateView(VH vh, XMessage msg);

	@SuppressWarnings("unchecked")
	@Override
	public View getView(XMessage msg, View convertView, ViewGroup parent) {
		VH vh;
		if(convertView == null){
			convertView = SystemUtils.inflate(parent.getContext(),
					msg.isFromSelf() ? R.layout.message_common_right : R.layout.message_common_left);
			vh = onCreateViewHolder();
			onSetViewHolder(convertView, vh, msg);
			convertView.setTag(vh);
		}else{
			// The unchecked cast holds only because the adapter gives each provider and side its
			// own view type.
			vh = (VH)convertView.getTag();
		}
		// Own messages take the local user's avatar, others the sender's.
		VCardProvider.getInstance().setAvatar(vh.mImageViewAvatar, msg.isFromSelf() ? IMKernel.getLocalUser() : msg.getUserId());
		// Null clears the name on own rows, which matters for recycled rows.
		vh.mTextViewName.setText(msg.isFromSelf() ? null : msg.getUserName());
		// A send time of 0 or less gives empty text; others are divided by 1000 before formatting.
		vh.mTextViewTime.setText(msg.getSendTime() > 0 ? DateFormatUtils.formatBarsYMdHms(msg.getSendTime() / 1000) : "");
		onSetContentViewBackground(vh, msg);
		onUpdateView(vh, msg);
		return convertView;
	}

	/**
	 * Subclasses that add content views call this first, so mContentView is set before they use
	 * it.
	 */
	protected void onSetViewHolder(View view, VH vh, XMessage msg){
		vh.mImageViewAvatar = (ImageView)view.findViewById(R.id.ivAvatar);
		vh.mTextViewName = (TextView)view.findViewById(R.id.tvName);
		vh.mTextViewTime = (TextView)view.findViewById(R.id.tvTime);
		vh.mContentView = (FrameLayout)view.findViewById(R.id.viewContent);
	}

	protected void onSetContentViewBackground(VH vh, XMessage msg){
		vh.mContentView.setBackgroundColor(msg.isFromSelf() ? 0xffa8e27a : 0xffffffff);
	}

	/**
	 * The content area takes the whole width of the row (for cards).
	 */
	protected void setContentViewMatchParent(VH vh){
		ViewGroup.LayoutParams lp = vh.mContentView.getLayoutParams();
		// The inflated content view already has layout params from its parent; setting them again
		// makes the row lay out anew.
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		vh.mContentView.setLayoutParams(lp);
	}
}
