package com.garbenor.waiqing.ui.a.tabbutton;

import com.garbenor.core.ActivityBasePlugin;

/**
 * Asked before the click plugins; true stops the click.
 */
public interface TabButtonClickInterceptActivityPlugin extends ActivityBasePlugin{
	public boolean onInterceptTabButtonClick(TabButtonAdapter adapter, TabButtonAdapter.TabButtonInfo tabButtonInfo);
}
