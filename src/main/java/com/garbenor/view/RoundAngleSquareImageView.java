/*
 * Measures as its parent ImageView would, then sets the height to the measured width regardless of
 * the height spec, so the view is always square.
 */
package com.garbenor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A RoundAngleImageView as high as it is wide.
 */
public class RoundAngleSquareImageView extends RoundAngleImageView {

	public RoundAngleSquareImageView(Context context) {
		super(context);
	}

	public RoundAngleSquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getMeasuredWidth();
		setMeasuredDimension(w, w);
	}
}
