/*
 * Adapts a PullToRefreshPlugin to RefreshActivityPlugin, so an activity-level refresh request
 * starts that plugin's refresh.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;

public class SimpleRefreshActivityPlugin implements RefreshActivityPlugin{

	private PullToRefreshPlugin<?> mPullToRefreshPlugin;
	
	public SimpleRefreshActivityPlugin(PullToRefreshPlugin<?> plugin){
		mPullToRefreshPlugin = plugin;
	}
	
	@Override
	public void onRefresh() {
		mPullToRefreshPlugin.startRefresh();
	}
}
