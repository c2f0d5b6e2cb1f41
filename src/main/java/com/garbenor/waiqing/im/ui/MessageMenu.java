package com.garbenor.waiqing.im.ui;

import android.view.View;

/**
 * One entry of the messages screen's menu: its text, its icon (0: none) and what a tap does.
 */
public class MessageMenu {

	public final int mTextResId;
	public final int mIconResId;
	public final View.OnClickListener mClickListener;

	public MessageMenu(int textResId, int iconResId, View.OnClickListener clickListener){
		mTextResId = textResId;
		mIconResId = iconResId;
		mClickListener = clickListener;
	}
}
