package com.garbenor.waiqing.ui.a.tab;

import com.garbenor.core.ActivityBasePlugin;

/**
 * Asked before a tab loads its data; true holds the load back until the plugin asks the loader
 * again (TabLoader.requestRefreshData), e.g. once a location is known.
 */
public interface RefreshDataInterceptPlugin extends ActivityBasePlugin{
	public boolean onInterceptRefreshData(TabLoadActivityPlugin.TabLoader tabLoader);
}
