/*
 * Adapts a LinearListView, usually inside a ScrollView, to the pull-to-refresh plugin interface
 * without real refreshing. Every refresh method does nothing, isRefreshing is always false and
 * isRefreshDisabled is always true. Item clicks and long clicks from the LinearListView are passed
 * on to standard AdapterView listeners, with AdapterViewProxy as the parent, so that getAdapter
 * reaches the endless adapter. onAttachActivity must run first because it finds the views. The
 * ScrollView is optional, and while scrolling, a copy of the first row is pinned over the top of
 * the list.
 */
package com.garbenor.waiqing.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.linearlistview.LinearListView;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing_core.R;

public class LinearListViewPullToRefreshPlugin extends PullToRefreshPlugin<BaseActivity>
	implements LinearListView.OnItemClickListener,LinearListView.OnItemLongClickListener{

	private LinearListView mListView;
	private ScrollView mScrollView;
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
	private AdapterViewProxy mAdapterViewProxy;
	private View mStickyView;
	
	/**
	 * View.OnScrollChangeListener exists only from API level 23, which is why the NewApi lint
	 * check is suppressed here.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		// The ScrollView may be missing, and every use of it is null-checked; the LinearListView
		// is used without a check, so the layout must contain it.
		mScrollView = (ScrollView) activity.findViewById(R.id.sv);
		mListView = (LinearListView) activity.findViewById(R.id.llv);
		mListView.setOnItemClickListener(this);
		mListView.setDividerDrawable(null);
		mListView.setFocusable(false);
		mAdapterViewProxy = new AdapterViewProxy(activity);
		if(mScrollView != null){
			mScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
					updateStickyView(scrollY);
				}
			});
		}
	}
	
	/**
	 * The first row (the form's title) stays in sight: once scrolled past it, a copy of it is
	 * pinned over the top of the list, and taken away when it shows again.
	 */
	private void updateStickyView(int scrollY){
		View first = mListView.getChildCount() > 0 ? mListView.getChildAt(0) : null;
		// Pins once the scroll offset passes the first row's top; for example, with the first row
		// at top 0, scrolling to y 5 pins it and scrolling back to 0 removes it.
		boolean pin = first != null && scrollY > first.getTop();
		// The pinned row is a new view from getView(0, null, …) and is added only when the
		// ScrollView's parent is a FrameLayout, because setCurrentStickyView casts to one.
		if(pin && mStickyView == null && mScrollView.getParent() instanceof FrameLayout){
			setCurrentStickyView(mEndlessAdapter.getView(0, null, mListView), 0);
		}else if(!pin && mStickyView != null){
			((ViewGroup)mStickyView.getParent()).removeView(mStickyView);
			mStickyView = null;
		}
	}
	
	/**
	 * Pins the sticky row (pos in the list) over the top of the list, in the ScrollView's
	 * FrameLayout.
	 */
	protected void setCurrentStickyView(View currentStickyView,int pos){
		// Precondition: the ScrollView exists and sits directly in a FrameLayout. Gravity.TOP with
		// wrap-content height lays the row over the top edge.
		FrameLayout parent = (FrameLayout) mScrollView.getParent();
		parent.addView(currentStickyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		mStickyView = currentStickyView;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Attaches the adapter, then posts the scroll to the top so it runs after layout rather
		// than during creation.
		resetAdapter();
		if(mScrollView != null){
			post(new Runnable() {
				
				@Override
				public void run() {
					mScrollView.scrollTo(0, 0);
				}
			});
		}
	}

	@Override
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		// The LinearListView always reports back to this plugin, which forwards to the stored
		// listener with the proxy as parent.
		mListView.setOnItemLongClickListener(this);
		mOnItemLongClickListener = listener;
	}
	
	@Override
	public void invalidateViews() {
		mEndlessAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onScrollToFirstItem() {
		super.onScrollToFirstItem();
		if(mScrollView != null){
			mScrollView.smoothScrollTo(0, 0);
		}
	}

	@Override
	public void setSelection(int pos) {
		if(mScrollView != null){
			// pos is a child index of the LinearListView. requestChildFocus makes the ScrollView
			// scroll that child into view, and nothing happens without a ScrollView or such a
			// child.
			View child = mListView.getChildAt(pos);
			if(child != null){
				mScrollView.requestChildFocus(child, child);
			}
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mListView.setAdapter(adapter);
	}

	@Override
	public void resetAdapter() {
		// Without an animation adapter the endless adapter is shown directly; otherwise the
		// animation adapter wraps it and is given the ListView from getListView.
		if(mAnimationAdapter == null){
			mListView.setAdapter(mEndlessAdapter);
		}else{
			mAnimationAdapter.setAbsListView(getListView());
			mListView.setAdapter(mAnimationAdapter);
		}
	}

	@Override
	public ListView getListView() {
		// Each call builds a new ListView that is not placed in any layout.
		return new ListView(mActivity);
	}

	@Override
	public View getRefreshView() {
		return mListView;
	}

	/**
	 * These fixed answers and the empty refresh methods below make the base plugin treat the list
	 * as never refreshing.
	 */
	@Override
	public boolean isRefreshing() {
		return false;
	}
	
	@Override
	public boolean isRefreshDisabled() {
		return true;
	}

	@Override
	public void onStartRefreshImpl() {
	}

	@Override
	public void completeRefresh() {
	}

	@Override
	public void disableRefresh() {
	}

	@Override
	public void enableRefresh() {
	}

	@Override
	public void onItemClick(LinearListView parent, View view, int position,
			long id) {
		// LinearListView is not an AdapterView, so the proxy stands in as the parent argument.
		if(mOnItemClickListener != null){
			mOnItemClickListener.onItemClick(mAdapterViewProxy, view, position, id);
		}
	}

	@Override
	public void onItemLongClick(LinearListView parent, View view,
			int position, long id) {
		if(mOnItemLongClickListener != null){
			mOnItemLongClickListener.onItemLongClick(mAdapterViewProxy, view, position, id);
		}
	}
	
	/**
	 * Only the adapter methods are backed: getAdapter returns the endless adapter and setAdapter
	 * goes to the plugin. Selection is not supported, since getSelectedView returns null and
	 * setSelection does nothing.
	 */
	private class AdapterViewProxy extends AdapterView<ListAdapter>{

		public AdapterViewProxy(Context context) {
			super(context);
		}

		@Override
		public ListAdapter getAdapter() {
			return mEndlessAdapter;
		}

		@Override
		public void setAdapter(ListAdapter adapter) {
			LinearListViewPullToRefreshPlugin.this.setAdapter(adapter);
		}

		@Override
		public View getSelectedView() {
			return null;
		}

		@Override
		public void setSelection(int position) {
		}
		
	}
}
