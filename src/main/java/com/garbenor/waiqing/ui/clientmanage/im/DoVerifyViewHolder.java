/*
 * View holder for the approval notice card, holding the type, content, apply info and status text
 * views, each bound by ViewInject to the view with the matching id string.
 */
package com.garbenor.waiqing.ui.clientmanage.im;

import android.widget.TextView;

import com.garbenor.im.ui.messageviewprovider.CommonViewProvider;

import net.tsz.afinal.annotation.view.ViewInject;

public class DoVerifyViewHolder extends CommonViewProvider.CommonViewHolder {
	@ViewInject(idString = "tvType")
	public TextView mTextViewType;
	@ViewInject(idString = "tvContent")
	public TextView mTextViewContent;
	@ViewInject(idString = "tvApplyInfo")
	public TextView mTextViewApplyInfo;
	@ViewInject(idString = "tvStatus")
	public TextView mTextViewStatus;

}
