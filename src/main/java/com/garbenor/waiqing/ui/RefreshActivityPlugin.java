package com.garbenor.waiqing.ui;

import com.garbenor.core.ActivityBasePlugin;

/**
 * Asked to reload a screen's data, e.g. by the tab host when a filter or time changes.
 */
public interface RefreshActivityPlugin extends ActivityBasePlugin{
	public void onRefresh();
}
