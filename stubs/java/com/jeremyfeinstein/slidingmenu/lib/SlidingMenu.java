/*
 * Working replacement for SlidingMenu (com.jeremyfeinstein.slidingmenu): holds a content view
 * above a menu view. Showing the menu slides the content aside (to the left for a RIGHT menu) so
 * that the menu shows, all but behindOffset pixels of it; showing the content slides it back and
 * tells the closed listener. A shadow is drawn along the content's edge. Only code opens and closes
 * it (touch mode NONE).
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_NONE;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private float mFadeDegree;
	private boolean mMenuShowing;
	private OnClosedListener mOnClosedListener;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mBehind.setVisibility(View.INVISIBLE);
	}

	public void setContent(View view, ViewGroup.LayoutParams params) {
		mAbove.removeAllViews();
		mAbove.addView(view, params);
	}

	public void setMenu(View view, ViewGroup.LayoutParams params) {
		mBehind.removeAllViews();
		mBehind.addView(view, params);
	}

	/** LEFT or RIGHT: the side the menu is on. */
	public void setMode(int mode) {
		mMode = mode;
		requestLayout();
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getResources().getDrawable(resId, getContext().getTheme());
		invalidate();
	}

	/** How much the menu darkens while the content slides over it, 0 to 1 (it does not slide here). */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		requestLayout();
	}

	public void showContent() {
		boolean wasShowing = mMenuShowing;
		mMenuShowing = false;
		mBehind.setVisibility(View.INVISIBLE);
		requestLayout();
		if (wasShowing && mOnClosedListener != null) {
			mOnClosedListener.onClosed();
		}
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int menuWidth = Math.max(0, getMeasuredWidth() - mBehindOffset);
		mBehind.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left, height = bottom - top;
		int menuWidth = Math.max(0, width - mBehindOffset);
		if (mMode == RIGHT) {
			mBehind.layout(width - menuWidth, 0, width, height);
		} else {
			mBehind.layout(0, 0, menuWidth, height);
		}
		int shift = mMenuShowing ? (mMode == RIGHT ? -menuWidth : menuWidth) : 0;
		mAbove.layout(shift, 0, width + shift, height);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShadowDrawable != null && mShadowWidth > 0 && mMenuShowing) {
			int edge = mMode == RIGHT ? mAbove.getRight() : mAbove.getLeft() - mShadowWidth;
			mShadowDrawable.setBounds(edge, 0, edge + mShadowWidth, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}
}
