package com.garbenor.waiqing.im.ui;

import android.widget.TextView;

import com.garbenor.im.ui.messageviewprovider.CommonViewProvider;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * The views of an apply card (layout message_askleave), bound by id name.
 */
public class ApplyViewHolder extends CommonViewProvider.CommonViewHolder{
	@ViewInject(idString = "tvType")
	public TextView mTextViewType;
	@ViewInject(idString = "tvContent")
	public TextView mTextViewContent;
	@ViewInject(idString = "tvApplyInfo")
	public TextView mTextViewApplyInfo;
	@ViewInject(idString = "tvStatus")
	public TextView mTextViewStatus;
}
