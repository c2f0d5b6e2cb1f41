package com.garbenor.waiqing.ui.a.tabbutton;

import com.garbenor.core.ActivityBasePlugin;

/**
 * Told of a tab button click; true when it handled the click, which ends the handling.
 */
public interface TabButtonClickActivityPlugin extends ActivityBasePlugin{
	public boolean onTabButtonClicked(TabButtonAdapter adapter, TabButtonAdapter.TabButtonInfo tabButtonInfo);
}
