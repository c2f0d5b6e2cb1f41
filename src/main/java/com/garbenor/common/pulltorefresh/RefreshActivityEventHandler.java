package com.garbenor.common.pulltorefresh;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;

/**
 * Refreshes the list when the event it is registered for succeeds.
 */
public class RefreshActivityEventHandler implements BaseActivity.ActivityEventHandler {

	private final PullToRefreshPlugin<?> mPullToRefreshPlugin;

	public RefreshActivityEventHandler(PullToRefreshPlugin<?> plugin) {
		mPullToRefreshPlugin = plugin;
	}

	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		if (event.isSuccess()) {
			mPullToRefreshPlugin.startRefresh();
		}
	}
}
