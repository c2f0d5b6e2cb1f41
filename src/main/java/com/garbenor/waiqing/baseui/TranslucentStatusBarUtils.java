package com.garbenor.waiqing.baseui;

import android.app.Activity;

/**
 * Colours a screen's status bar (see TranslucentStatusBarManager).
 */
public class TranslucentStatusBarUtils {

	public static void setStatusBarColor(Activity activity, int color){
		TranslucentStatusBarManager.getInstance(activity).setStatusBarColor(color);
	}
}
