package com.garbenor.waiqing.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ImageSpan;

/**
 * An image in a text, drawn moved down by a number of pixels (to line it up with the letters).
 */
public class OffsetImageSpan extends ImageSpan{

	private int mYOffset;

	public OffsetImageSpan(Context context, int resourceId, int verticalAlignment) {
		super(context, resourceId, verticalAlignment);
	}

	public OffsetImageSpan setYOffset(int yOffset){
		mYOffset = yOffset;
		return this;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
			int bottom, Paint paint) {
		canvas.save();
		canvas.translate(0, mYOffset);
		super.draw(canvas, text, start, end, x, top, y, bottom, paint);
		canvas.restore();
	}
}
