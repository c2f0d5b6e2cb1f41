/*
 * Working replacement for BottomSheet (com.flipboard.bottomsheet): a layout whose content fills it
 * and whose sheet view rises from its bottom edge. The sheet first shows peekSheetTranslation
 * pixels of itself; dragging moves it, and on release it settles at the nearest of three heights:
 * hideSheetTranslation pixels, the peek height, or fully shown.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Keeps mShown, the shown height, clamped from zero up to the sheet's height; a vertical drag past
 * the touch slop moves it, and release settles it at the nearest stop.
 */
public class BottomSheetLayout extends FrameLayout {

	private View mSheetView;
	private float mPeekSheetTranslation;
	private float mHideSheetTranslation;
	/** The height of the sheet that shows. */
	private float mShown;
	private float mDownY;
	private float mDownShown;
	private boolean mDragging;
	private final int mTouchSlop;

	public BottomSheetLayout(Context context) {
		this(context, null);
	}

	public BottomSheetLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPeekSheetTranslation(float peekSheetTranslation) {
		mPeekSheetTranslation = peekSheetTranslation;
	}

	public void setHideSheetTranslation(float hideSheetTranslation) {
		mHideSheetTranslation = hideSheetTranslation;
	}

	public void showWithSheetView(View sheetView) {
		if (mSheetView != null) {
			removeView(mSheetView);
		}
		mSheetView = sheetView;
		LayoutParams lp = new LayoutParams(sheetView.getLayoutParams() != null ? sheetView.getLayoutParams().width
				: LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		addView(sheetView, lp);
		mShown = mPeekSheetTranslation;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		applyShown();
	}

	private float fullHeight() {
		return mSheetView == null ? 0 : Math.min(mSheetView.getHeight(), getHeight());
	}

	private void applyShown() {
		if (mSheetView != null) {
			mShown = Math.max(0, Math.min(mShown, fullHeight()));
			mSheetView.setTranslationY(mSheetView.getHeight() - mShown);
		}
	}

	private boolean onSheet(MotionEvent ev) {
		return mSheetView != null && ev.getY() >= getHeight() - mShown;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDragging = false;
			mDownY = ev.getY();
			mDownShown = mShown;
			break;
		case MotionEvent.ACTION_MOVE:
			if (onSheet(ev) && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mDragging = true;
			}
			break;
		default:
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mSheetView == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mDownShown = mShown;
			return onSheet(ev);
		case MotionEvent.ACTION_MOVE:
			mShown = mDownShown + mDownY - ev.getY();
			applyShown();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			settle();
			return true;
		default:
			return true;
		}
	}

	private void settle() {
		float[] stops = { mHideSheetTranslation, mPeekSheetTranslation, fullHeight() };
		float best = stops[0];
		for (float stop : stops) {
			if (Math.abs(stop - mShown) < Math.abs(best - mShown)) {
				best = stop;
			}
		}
		// Unlike the Flipboard library, which animates the sheet and dismisses it when dragged
		// down, this stub jumps to the stop and keeps the sheet even at the hide height.
		mShown = best;
		applyShown();
	}
}
