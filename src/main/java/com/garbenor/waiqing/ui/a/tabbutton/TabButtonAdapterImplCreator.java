package com.garbenor.waiqing.ui.a.tabbutton;

import android.app.Activity;

import it.sephiroth.android.library.widget.HListView;

/**
 * Makes the tab bar adapter of a screen (WQUIProvider), so the app picks the bar's look.
 */
public interface TabButtonAdapterImplCreator {
	public TabButtonAdapterImpl onCreateTabButtonAdapter(Activity activity, HListView tabHListView);
	
	public int getTabButtonBgShadowHeight();
}
