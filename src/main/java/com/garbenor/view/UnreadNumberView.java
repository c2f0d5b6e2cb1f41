package com.garbenor.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A small badge that shows an unread count in white on the background set on it.
 */
public class UnreadNumberView extends TextView {

	public UnreadNumberView(Context context) {
		this(context, null);
	}

	public UnreadNumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		setSingleLine();
	}
}
