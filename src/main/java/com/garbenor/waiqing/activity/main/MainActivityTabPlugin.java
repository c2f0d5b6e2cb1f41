package com.garbenor.waiqing.activity.main;

import com.garbenor.core.module.AppBaseListener;

/**
 * Called as the home screen loads its tabs; returns a tab to add, or null.
 */
public interface MainActivityTabPlugin extends AppBaseListener {

	public MainTabInfo onLoadTab(MainActivity activity);
}
