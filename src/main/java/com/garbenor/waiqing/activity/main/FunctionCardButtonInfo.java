package com.garbenor.waiqing.activity.main;

import android.view.View;

/**
 * One quick button on a function's home card: its words and what a click does.
 */
public class FunctionCardButtonInfo {

	public final CharSequence mText;

	public final View.OnClickListener mOnClickListener;

	public FunctionCardButtonInfo(CharSequence text, View.OnClickListener listener) {
		mText = text;
		mOnClickListener = listener;
	}
}
