/*
 * Working replacement for AndroidSwipeLayout (com.daimajia.swipe): a row whose last child (the
 * surface) can be dragged to the left to uncover the first child (the bottom view, at the right
 * edge). Released past half the bottom view's width it stays open, else it closes.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

	public interface SwipeListener {
		void onStartOpen(SwipeLayout layout);

		void onOpen(SwipeLayout layout);

		void onClose(SwipeLayout layout);
	}

	private final List<SwipeListener> mSwipeListeners = new ArrayList<SwipeListener>();
	private final int mTouchSlop;
	private boolean mSwipeEnabled = true;
	/** How far the surface is moved to the left, 0 to the bottom view's width. */
	private int mOffset;
	private boolean mOpen;
	private float mDownX;
	private float mDownY;
	private int mDownOffset;
	private boolean mDragging;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeEnabled(boolean enabled) {
		mSwipeEnabled = enabled;
		if (!enabled) {
			close();
		}
	}

	public void addSwipeListener(SwipeListener listener) {
		mSwipeListeners.add(listener);
	}

	public boolean isOpen() {
		return mOpen;
	}

	/**
	 * open() and close() in this stub jump straight to the end position, whereas the library's
	 * open() and close() animate by default.
	 */
	public void open() {
		moveTo(dragRange());
	}

	public void close() {
		moveTo(0);
	}

	private View surface() {
		return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
	}

	private int dragRange() {
		return getChildCount() > 1 ? getChildAt(0).getMeasuredWidth() : 0;
	}

	private void moveTo(int offset) {
		boolean wasOpen = mOpen;
		mOffset = Math.max(0, Math.min(offset, dragRange()));
		mOpen = mOffset > 0 && mOffset == dragRange();
		requestLayout();
		if (mOpen && !wasOpen) {
			for (SwipeListener l : new ArrayList<SwipeListener>(mSwipeListeners)) {
				l.onOpen(this);
			}
		} else if (!mOpen && wasOpen && mOffset == 0) {
			for (SwipeListener l : new ArrayList<SwipeListener>(mSwipeListeners)) {
				l.onClose(this);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left, height = bottom - top;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			if (child == surface()) {
				child.layout(-mOffset, 0, w - mOffset, child.getMeasuredHeight());
			} else {
				child.layout(width - w, 0, width, height);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSwipeEnabled || surface() == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownOffset = mOffset;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
			if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
				mDragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
				// This stub reports onStartOpen for any horizontal drag past the slop, even when
				// an open row is dragged shut, while the library reports onStartClose in that
				// case.
				for (SwipeListener l : new ArrayList<SwipeListener>(mSwipeListeners)) {
					l.onStartOpen(this);
				}
			}
			break;
		default:
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSwipeEnabled || surface() == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownOffset = mOffset;
			return true;
		case MotionEvent.ACTION_MOVE:
			mOffset = Math.max(0, Math.min(dragRange(), mDownOffset + (int) (mDownX - ev.getX())));
			requestLayout();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			moveTo(mOffset * 2 > dragRange() ? dragRange() : 0);
			return true;
		default:
			return true;
		}
	}
}
