package com.garbenor.waiqing.ui.a.tab;

import com.garbenor.core.BaseActivity;

/**
 * Makes the tab bar of a tab screen.
 */
public interface TabAdapterCreator {
	public SimpleTabAdapter onCreateTabAdapter(BaseActivity activity);
}
