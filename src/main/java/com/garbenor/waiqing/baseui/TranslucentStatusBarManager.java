/*
 * Each getInstance call wraps one activity in a new manager. Below Lollipop, setStatusBarColor
 * does nothing. Otherwise it readies the window to paint the bar itself, then either sets the
 * given colour or makes the bar transparent, with dark icons on M and later.
 */
package com.garbenor.waiqing.baseui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar of one screen. -2 lets the screen's own (light) background show through
 * the bar, with dark icons; any other value is the bar's colour.
 */
public class TranslucentStatusBarManager {

	public static final int TransparentLight = -2;

	private final Activity mActivity;

	public static TranslucentStatusBarManager getInstance(Activity activity){
		return new TranslucentStatusBarManager(activity);
	}

	private TranslucentStatusBarManager(Activity activity){
		mActivity = activity;
	}

	public static boolean supportTranslucentStatusBar(){
		// This answers true from KitKat, while setStatusBarColor only acts from Lollipop, so on
		// KitKat the colour request changes nothing.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public void setStatusBarColor(int color){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			return;
		}
		Window window = mActivity.getWindow();
		// The bar colour has no effect while translucent status is on, and the window must draw
		// system bar backgrounds for it to be painted.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		if(color == TransparentLight){
			window.setStatusBarColor(Color.TRANSPARENT);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				View decor = window.getDecorView();
				// The light-bar flag is OR-ed in, so the decor's other visibility flags stay as
				// they were.
				decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}else{
			window.setStatusBarColor(color);
		}
	}
}
