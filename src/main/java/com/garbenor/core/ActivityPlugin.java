package com.garbenor.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * A part of a screen's behaviour, registered with BaseActivity.registerPlugin: it gets the
 * activity (onAttachActivity) and the activity's lifecycle calls from then on.
 */
public class ActivityPlugin<T extends Activity> implements ActivityBasePlugin {

	protected T mActivity;

	protected void onAttachActivity(T activity) {
		mActivity = activity;
	}

	protected void onCreate(Bundle savedInstanceState) {
	}

	protected void onPostCreate(Bundle savedInstanceState) {
	}

	protected void onStart() {
	}

	protected void onResume() {
	}

	protected void onPause() {
	}

	protected void onStop() {
	}

	protected void onDestroy() {
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** Back pressed on the screen: true when the plugin took it. */
	public boolean onBackPressed() {
		return false;
	}

	/** A touch the screen dispatches: true when the plugin took it. */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return false;
	}
}
