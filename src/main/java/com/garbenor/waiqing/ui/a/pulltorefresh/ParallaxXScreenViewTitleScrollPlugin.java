package com.garbenor.waiqing.ui.a.pulltorefresh;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.ActivityPlugin;

/**
 * Over a list with a parallax head: the screen's title is clear while the head is in sight and
 * turns opaque as the head scrolls away (its alpha follows how much of the first row is gone).
 */
public class ParallaxXScreenViewTitleScrollPlugin extends ActivityPlugin<PullToRefreshActivity> 
	implements ViewTreeObserver.OnScrollChangedListener{
	
	private final View mViewTitle;
	private ListView mListView;
	
	public ParallaxXScreenViewTitleScrollPlugin(View viewTitle){
		mViewTitle = viewTitle;
	}
	
	@Override
	protected void onAttachActivity(PullToRefreshActivity activity) {
		super.onAttachActivity(activity);
		mListView = activity.getListView();
		if(mListView != null){
			mListView.getViewTreeObserver().addOnScrollChangedListener(this);
		}
	}
	
	@Override
	public void onScrollChanged() {
		if(mViewTitle == null || mListView == null || mListView.getChildCount() == 0){
			return;
		}
		float alpha = 1f;
		if(mListView.getFirstVisiblePosition() == 0){
			View first = mListView.getChildAt(0);
			int height = Math.max(1, first.getHeight() - mViewTitle.getHeight());
			alpha = Math.min(1f, Math.max(0f, -first.getTop() / (float)height));
		}
		if(mViewTitle.getBackground() != null){
			mViewTitle.getBackground().mutate().setAlpha((int)(alpha * 255));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mListView != null && mListView.getViewTreeObserver().isAlive()){
			mListView.getViewTreeObserver().removeOnScrollChangedListener(this);
		}
	}
}
