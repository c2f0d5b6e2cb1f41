package com.garbenor.waiqing.view.drawable;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The wrapped drawable with a line along its top edge (inset by the padding on both sides).
 */
public class TopLineDrawableWrapper extends LineDrawableWrapper{

	public TopLineDrawableWrapper(Drawable drawable) {
		super(drawable);
	}

	@Override
	protected void onDrawLine(Canvas canvas) {
		Rect b = getBounds();
		float y = b.top + mLineWidth / 2f;
		canvas.drawLine(b.left + mPadding, y, b.right - mPadding, y, mPaint);
	}
}
