/*
 * Working replacement for ColorArcProgressBar (com.shinelw.library): a 270-degree arc that fills
 * to the current value out of 100.
 */
package com.shinelw.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorArcProgressBar extends View {

	private static final float START_ANGLE = 135;
	private static final float SWEEP_ANGLE = 270;
	private static final float MAX_VALUES = 100;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private float mCurrentValues;

	public ColorArcProgressBar(Context context) {
		this(context, null);
	}

	public ColorArcProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setCurrentValues(float currentValues) {
		// The value is set at once, clamped to 0 to 100. The library's bar animates to the new
		// value and takes its colours from layout attributes, which this stub ignores.
		mCurrentValues = Math.max(0, Math.min(MAX_VALUES, currentValues));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = getResources().getDisplayMetrics().density * 4;
		mPaint.setStrokeWidth(stroke);
		float size = Math.min(getWidth(), getHeight()) - stroke;
		float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
		mRect.set(left, top, left + size, top + size);
		mPaint.setColor(0xffe0e0e0);
		canvas.drawArc(mRect, START_ANGLE, SWEEP_ANGLE, false, mPaint);
		mPaint.setColor(0xff3587d9);
		canvas.drawArc(mRect, START_ANGLE, SWEEP_ANGLE * mCurrentValues / MAX_VALUES, false, mPaint);
	}
}
