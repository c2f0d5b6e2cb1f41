/*
 * Draws one horizontal dashed stroke through the vertical middle of the view, with dash length,
 * gap and stroke width scaled by screen density. Its measured height is just the stroke width,
 * unless the parent's height spec fixes or limits it.
 */
package com.garbenor.waiqing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A grey dotted line across the view, between the rows of a group.
 */
public class DottedLineView extends View{

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public DottedLineView(Context context) {
		this(context, null);
	}
	
	public DottedLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mPaint.setColor(0xFFD9D9D9);
		mPaint.setStyle(Paint.Style.STROKE);
		// Kept at least one pixel wide, so at density 0.75 the stroke is 1 px rather than 0.75 px.
		mPaint.setStrokeWidth(Math.max(1, density));
		mPaint.setPathEffect(new DashPathEffect(new float[]{3 * density, 3 * density}, 0));
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// For example, at density 1.5 the stroke is 1.5 px, which rounds up to a height of 2 px.
		int height = (int)Math.ceil(mPaint.getStrokeWidth());
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		canvas.drawLine(0, y, getWidth(), y, mPaint);
	}
}
