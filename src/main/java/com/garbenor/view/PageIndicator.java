/*
 * Draws a horizontal row of filled circles, one per page, with the circle at the current index in
 * the select colour and every other circle in the normal colour. Each setter stores its value and
 * redraws. Setters that change the row's size (count, circle size, spacing) also request layout,
 * so onMeasure recomputes the wanted width. onMeasure asks for the row plus padding, and onDraw
 * centres the same row in whatever width the view gets. Circles and gaps default to 6dp each,
 * turned into px with the display density.
 */
package com.garbenor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, the current one in the select colour. Size and spacing are in px.
 */
public class PageIndicator extends View {

	private int mPageCount;
	/**
	 * Compared with each dot's index, so a value outside 0 to count-1 leaves every dot in the
	 * normal colour.
	 */
	private int mPageCurrent;
	private int mSelectColor = 0xffffffff;
	private int mNormalColor = 0x80ffffff;
	private int mIndicatorSize;
	private int mIndicatorSpacing;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PageIndicator(Context context) {
		this(context, null);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mIndicatorSize = Math.round(6 * density);
		mIndicatorSpacing = Math.round(6 * density);
	}

	public void setPageCount(int count) {
		mPageCount = count;
		requestLayout();
		invalidate();
	}

	public void setPageCurrent(int current) {
		mPageCurrent = current;
		invalidate();
	}

	public void setSelectColor(int color) {
		mSelectColor = color;
		invalidate();
	}

	public void setNormalColor(int color) {
		mNormalColor = color;
		invalidate();
	}

	public void setIndicatorSize(int size) {
		mIndicatorSize = size;
		requestLayout();
		invalidate();
	}

	public void setIndicatorSpacing(int spacing) {
		mIndicatorSpacing = spacing;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Row width is n circles plus n-1 gaps. For example, 3 pages with size 18 and spacing 18
		// give 3*18 + 2*18 = 90 px before padding.
		int w = mPageCount <= 0 ? 0 : mPageCount * mIndicatorSize + (mPageCount - 1) * mIndicatorSpacing;
		w += getPaddingLeft() + getPaddingRight();
		int h = mIndicatorSize + getPaddingTop() + getPaddingBottom();
		// resolveSize keeps the wanted size unless the spec is EXACTLY, or AT_MOST with a smaller
		// limit.
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mPageCount <= 0) {
			return;
		}
		int total = mPageCount * mIndicatorSize + (mPageCount - 1) * mIndicatorSpacing;
		// Starts at the first circle's centre: half the leftover width plus one radius. With width
		// 120 and a 90 px row, that is 15 + 9 = 24.
		float x = (getWidth() - total) / 2f + mIndicatorSize / 2f;
		float y = getHeight() / 2f;
		float r = mIndicatorSize / 2f;
		for (int i = 0; i < mPageCount; i++) {
			mPaint.setColor(i == mPageCurrent ? mSelectColor : mNormalColor);
			canvas.drawCircle(x, y, r, mPaint);
			// Moves one circle plus one gap to the next centre.
			x += mIndicatorSize + mIndicatorSpacing;
		}
	}
}
