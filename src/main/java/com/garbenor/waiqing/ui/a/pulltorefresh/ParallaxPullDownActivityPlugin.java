package com.garbenor.waiqing.ui.a.pulltorefresh;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;

/**
 * A head view (ParallaxUIProvider.onCreateView) above a pull-to-refresh list, put in place by the
 * parent provider (by default as the list's first row), shown or hidden with setShow.
 */
public class ParallaxPullDownActivityPlugin extends ActivityPlugin<BaseActivity>{
	
	/**
	 * The screen that gives the head view.
	 */
	public static interface ParallaxUIProvider{
		public View onCreateView();
		
		/**
		 * The part of the head whose height follows a pull (null: none).
		 */
		public View getChangeHeightView();
	}
	
	/**
	 * Puts the head's container in place over the list.
	 */
	public static interface ParallaxViewParentProvider{
		public void addParallaxView(PullToRefreshPlugin<?> pullToRefreshPlugin, View container);
	}
	
	private final PullToRefreshPlugin<?>	mPullToRefreshPlugin;
	private final ParallaxUIProvider		mUIProvider;
	private ParallaxViewParentProvider		mParentProvider;
	private FrameLayout						mContainer;
	private View							mView;
	private boolean							mShow = true;
	
	public ParallaxPullDownActivityPlugin(PullToRefreshPlugin<?> pullToRefreshPlugin, ParallaxUIProvider provider){
		mPullToRefreshPlugin = pullToRefreshPlugin;
		mUIProvider = provider;
	}
	
	public ParallaxPullDownActivityPlugin setParallaxViewParentProvider(ParallaxViewParentProvider provider){
		mParentProvider = provider;
		return this;
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mView = mUIProvider.onCreateView();
		mContainer = new FrameLayout(activity);
		mContainer.addView(mView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if(mParentProvider == null){
			mParentProvider = new ParallaxXScreenViewParentProvider();
		}
		mParentProvider.addParallaxView(mPullToRefreshPlugin, mContainer);
		setShow(mShow);
	}
	
	public void setShow(boolean show){
		mShow = show;
		if(mView != null){
			mView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	public boolean isShow(){
		return mShow;
	}
}
