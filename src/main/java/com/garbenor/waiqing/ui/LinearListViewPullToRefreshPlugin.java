package com.garbenor.waiqing.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.linearlistview.LinearListView;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing_core.R;

/**
 * Adapts a LinearListView inside a ScrollView to the pull-to-refresh plugin API. Pull refresh is
 * not supported: the refresh calls do nothing, isRefreshDisabled is always true and isRefreshing
 * always false.
 */
public class LinearListViewPullToRefreshPlugin extends PullToRefreshPlugin<BaseActivity>
	implements LinearListView.OnItemClickListener,LinearListView.OnItemLongClickListener{

	private LinearListView mListView;
	private ScrollView mScrollView;
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
	private AdapterViewProxy mAdapterViewProxy;
	
	@SuppressLint("NewApi")
	@Override
	public void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mScrollView = (ScrollView) activity.findViewById(R.id.sv);
		mListView = (LinearListView) activity.findViewById(R.id.llv);
		mListView.setOnItemClickListener(this);
		mListView.setDividerDrawable(null);
		mListView.setFocusable(false);
		// Listeners expect an AdapterView, so clicks are reported with this proxy, whose adapter
		// is mEndlessAdapter.
		mAdapterViewProxy = new AdapterViewProxy(activity);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		resetAdapter();
		if(mScrollView != null){
			// Posted, not done at once, so the scroll to the top applies after the freshly set
			// adapter has been laid out.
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
		// Long clicks go through this plugin so the listener receives the proxy, not the
		// LinearListView.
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
			// Selection is emulated by scrolling the ScrollView to the child at pos. Without a
			// ScrollView, or with no child at pos, nothing happens.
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
		if(mAnimationAdapter == null){
			mListView.setAdapter(mEndlessAdapter);
		}else{
			// The animation adapter needs an AbsListView and LinearListView is not one, so it gets
			// the detached ListView from getListView.
			mAnimationAdapter.setAbsListView(getListView());
			mListView.setAdapter(mAnimationAdapter);
		}
	}

	@Override
	public ListView getListView() {
		// A new, unattached ListView on every call; nothing set on it reaches the screen.
		return new ListView(mActivity);
	}

	@Override
	public View getRefreshView() {
		return mListView;
	}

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
