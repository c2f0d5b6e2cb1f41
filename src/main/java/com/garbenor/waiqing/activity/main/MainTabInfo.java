package com.garbenor.waiqing.activity.main;

import android.view.View;

/**
 * A tab a plugin adds to the home screen: its name and its content.
 */
public class MainTabInfo {
	public final String mName;
	public final View mView;

	public MainTabInfo(String name, View view) {
		mName = name;
		mView = view;
	}
}
