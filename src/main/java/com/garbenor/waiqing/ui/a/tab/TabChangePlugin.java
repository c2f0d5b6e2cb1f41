package com.garbenor.waiqing.ui.a.tab;

import com.garbenor.core.ActivityBasePlugin;

/**
 * Told when the screen's tab bar switches to another tab.
 */
public interface TabChangePlugin extends ActivityBasePlugin{
	public void onTabChanged(SimpleTabAdapter adapter);
}
