package com.garbenor.waiqing.ui.a.pulltorefresh;

import android.view.View;

import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;

/**
 * Puts a parallax head at the top of the list (its first row), so it scrolls with the list under
 * the screen's title.
 */
public class ParallaxXScreenViewParentProvider implements ParallaxPullDownActivityPlugin.ParallaxViewParentProvider{

	@Override
	public void addParallaxView(PullToRefreshPlugin<?> pullToRefreshPlugin, View container) {
		pullToRefreshPlugin.getListView().addHeaderView(container, null, false);
	}
}
