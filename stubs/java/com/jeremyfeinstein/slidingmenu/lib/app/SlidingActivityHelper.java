/*
 * Working replacement for SlidingMenu (com.jeremyfeinstein.slidingmenu): does the sliding menu's
 * work for an activity. The activity registers its content view (the above view) and its menu
 * view (the behind view); at onPostCreate the content is moved into the SlidingMenu, which takes
 * its place in the window.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivityHelper {

	private static final String KEY_MENU_SHOWING = "SlidingActivityHelper.open";

	private final Activity mActivity;
	private SlidingMenu mSlidingMenu;
	private View mViewAbove;
	private ViewGroup.LayoutParams mAboveParams;
	private boolean mBroadcasting;
	private boolean mSlidingActionBarEnabled = true;

	public SlidingActivityHelper(Activity activity) {
		mActivity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		mSlidingMenu = new SlidingMenu(mActivity);
	}

	public void onPostCreate(Bundle savedInstanceState) {
		if (mViewAbove == null) {
			throw new IllegalStateException("setContentView must be called before onPostCreate");
		}
		mBroadcasting = true;
		ViewGroup parent = (ViewGroup) mViewAbove.getParent();
		ViewGroup.LayoutParams lp = mViewAbove.getLayoutParams();
		int index = 0;
		if (parent != null) {
			index = parent.indexOfChild(mViewAbove);
			parent.removeView(mViewAbove);
		}
		mSlidingMenu.setContent(mViewAbove, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (parent != null) {
			parent.addView(mSlidingMenu, index, lp != null ? lp : mAboveParams);
		}
		if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_MENU_SHOWING)) {
			mSlidingMenu.showMenu();
		}
	}

	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
		mSlidingActionBarEnabled = slidingActionBarEnabled;
	}

	public View findViewById(int id) {
		return mSlidingMenu == null ? null : mSlidingMenu.findViewById(id);
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_MENU_SHOWING, mSlidingMenu.isMenuShowing());
	}

	public void registerAboveContentView(View view, ViewGroup.LayoutParams params) {
		if (!mBroadcasting) {
			mViewAbove = view;
			mAboveParams = params;
		}
	}

	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		mSlidingMenu.setMenu(view, layoutParams);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	public void showContent() {
		mSlidingMenu.showContent();
	}

	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	/** The menu is on one side only, so the secondary menu is that menu. */
	public void showSecondaryMenu() {
		mSlidingMenu.showMenu();
	}

	/** Back closes an open menu. */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.showContent();
			return true;
		}
		return false;
	}
}
