package com.garbenor.common;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;

/**
 * Shows or hides the plugin's no-result view whenever the observed adapter's items change (by the
 * plugin's empty check), unless a refresh is under way.
 */
public class CheckNoResultItemObserver implements SetBaseAdapter.ItemObserver {

	private final PullToRefreshPlugin<?> mPullToRefreshPlugin;

	public CheckNoResultItemObserver(PullToRefreshPlugin<?> plugin) {
		mPullToRefreshPlugin = plugin;
	}

	@Override
	public void onItemCountChanged(SetBaseAdapter<?> adapter) {
		if (!mPullToRefreshPlugin.isRefreshing()) {
			mPullToRefreshPlugin.checkNoResult();
		}
	}
}
