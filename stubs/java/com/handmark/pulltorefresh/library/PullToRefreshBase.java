/*
 * Working replacement for Android-PullToRefresh (com.handmark.pulltorefresh.library): wraps a
 * scrolling view. Pulled down at its start (or up at its end, as the mode allows) past the height
 * of the header, and let go, it shows "正在刷新..." and calls the refresh listener; the caller ends
 * the refresh with onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stacks the header, the wrapped view and the footer vertically, with negative padding of
 * mLoadingHeight that keeps the header and footer out of sight. A pull scrolls this layout by half
 * the finger's travel, and a release past mLoadingHeight starts the refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final float FRICTION = 2f;

	private final T mRefreshableView;
	private final FrameLayout mRefreshableViewWrapper;
	private final TextView mHeader;
	private final TextView mFooter;
	private final int mLoadingHeight;
	private final int mTouchSlop;
	private Mode mMode = Mode.PULL_FROM_START;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private boolean mRefreshing;
	private boolean mScrollingWhileRefreshingEnabled;
	private boolean mBeingDragged;
	private float mInitialY;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;

	public PullToRefreshBase(Context context) {
		this(context, (AttributeSet) null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mLoadingHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		mHeader = newLoadingView(context);
		mFooter = newLoadingView(context);
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableViewWrapper = new FrameLayout(context);
		mRefreshableViewWrapper.addView(mRefreshableView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, mLoadingHeight));
		addView(mRefreshableViewWrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, mLoadingHeight));
		setPadding(0, -mLoadingHeight, 0, -mLoadingHeight);
	}

	private TextView newLoadingView(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(0xff666666);
		return tv;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the view shows its very start, so that a pull down may begin. */
	protected abstract boolean isReadyForPullStart();

	/** True when the view shows its very end, so that a pull up may begin. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	protected FrameLayout getRefreshableViewWrapper() {
		return mRefreshableViewWrapper;
	}

	public final Mode getMode() {
		return mMode;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	/** The direction of the pull that started the refresh under way, or of the last one. */
	public final Mode getCurrentMode() {
		return mCurrentMode;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	public final void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
		mScrollingWhileRefreshingEnabled = allowScrollingWhileRefreshing;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	/** Shows the refreshing header without calling the listener. */
	public final void setRefreshing() {
		if (!mRefreshing) {
			mCurrentMode = Mode.PULL_FROM_START;
			showRefreshing();
		}
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mBeingDragged = false;
		// Snaps back at once, where the library animates the return.
		scrollTo(0, 0);
	}

	private void showRefreshing() {
		mRefreshing = true;
		TextView label = mCurrentMode == Mode.PULL_FROM_END ? mFooter : mHeader;
		label.setText("正在刷新...");
		// Unlike the library, which scrolls smoothly, this jumps at once, and on release
		// callRefreshListener follows straight after.
		scrollTo(0, mCurrentMode == Mode.PULL_FROM_END ? mLoadingHeight : -mLoadingHeight);
	}

	private void callRefreshListener() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (mCurrentMode == Mode.PULL_FROM_END) {
				mOnRefreshListener2.onPullUpToRefresh(this);
			} else {
				mOnRefreshListener2.onPullDownToRefresh(this);
			}
		}
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		if (mRefreshing && !mScrollingWhileRefreshingEnabled) {
			return true;
		}
		if (mMode == Mode.DISABLED || mRefreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mInitialY;
			if (dy > mTouchSlop && mMode.permitsPullFromStart() && isReadyForPullStart()) {
				mCurrentMode = Mode.PULL_FROM_START;
				mBeingDragged = true;
			} else if (dy < -mTouchSlop && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
				mCurrentMode = Mode.PULL_FROM_END;
				mBeingDragged = true;
			}
			break;
		default:
			mBeingDragged = false;
			break;
		}
		return mBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (mRefreshing) {
			return !mScrollingWhileRefreshingEnabled;
		}
		if (!mBeingDragged) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE: {
			int pulled = Math.round((event.getY() - mInitialY) / FRICTION);
			boolean start = mCurrentMode == Mode.PULL_FROM_START;
			pulled = start ? Math.max(0, pulled) : Math.min(0, pulled);
			scrollTo(0, -pulled);
			boolean far = Math.abs(pulled) >= mLoadingHeight;
			(start ? mHeader : mFooter).setText(far ? "松开刷新" : start ? "下拉刷新" : "上拉加载更多");
			return true;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			if (Math.abs(getScrollY()) >= mLoadingHeight) {
				showRefreshing();
				callRefreshListener();
			} else {
				scrollTo(0, 0);
			}
			return true;
		default:
			return true;
		}
	}
}
