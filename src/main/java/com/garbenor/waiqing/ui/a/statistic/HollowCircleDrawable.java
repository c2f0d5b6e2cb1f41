/*
 * Draws a ring in one colour, fitted to the bounds it is given, with a 10dp square as its natural
 * size. Colour, the 2dp stroke, alpha and colour filter all live on the one paint, so each of them
 * changes the whole ring.
 */
package com.garbenor.waiqing.ui.a.statistic;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.garbenor.waiqing.utils.WUtils;

/**
 * A ring of one colour, the marker of a group coloured by name.
 */
public class HollowCircleDrawable extends Drawable{

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mSize = WUtils.dipToPixel(10);
	
	public HollowCircleDrawable(int color){
		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(WUtils.dipToPixel(2));
	}
	
	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// The radius is inset by half the stroke so the stroke stays inside the bounds: 20px
		// bounds and a 4px stroke give radius 8, so the stroke covers 6 to 10 px from the centre.
		float radius = Math.min(b.width(), b.height()) / 2f - mPaint.getStrokeWidth() / 2;
		canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, mPaint);
	}
	
	@Override
	public int getIntrinsicWidth() {
		return mSize;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return mSize;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Only the ring is painted, so the middle and the anti-aliased edges let what is behind
		// show through.
		return PixelFormat.TRANSLUCENT;
	}
}
