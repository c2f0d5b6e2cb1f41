/*
 * Row holder for H5 messages, with the title and content text views added.
 */
package com.garbenor.web.message.h5;

import android.widget.TextView;

import com.garbenor.im.ui.messageviewprovider.CommonViewProvider;

class ViewHolder extends CommonViewProvider.CommonViewHolder{
	public TextView mTextViewTitle;
	public TextView mTextViewContent;
}
