package com.garbenor.common.choose;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;

/**
 * Lets the user choose something (photos, a video, a file) through other screens, as a plugin of
 * the activity: choose starts it (onChoose) for the callback, and the activity's results of the
 * request codes it accepts come back to onActivityResult; an OK result goes to onChooseResult.
 */
public abstract class ChooseProvider<T extends ChooseCallbackInterface> extends ActivityPlugin<BaseActivity> {

	protected int mRequestCode;
	protected T mCallBack;

	public ChooseProvider(int requestCode) {
		mRequestCode = requestCode;
	}

	public int getRequestCode() {
		return mRequestCode;
	}

	/**
	 * Starts choosing for the callback; requestCode is the code of the screen it starts.
	 */
	public void choose(Activity activity, T callBack, Bundle bundle, int requestCode) {
		if (mActivity == null && activity instanceof BaseActivity) {
			mActivity = (BaseActivity) activity;
		}
		mCallBack = callBack;
		mRequestCode = requestCode;
		onChoose(activity, bundle);
	}

	/**
	 * Starts the screen (or asks how to choose); by default onChoose(activity). false when
	 * nothing was started.
	 */
	protected boolean onChoose(Activity activity, Bundle bundle) {
		onChoose(activity);
		return true;
	}

	protected void onChoose(Activity activity) {
	}

	public boolean acceptRequestCode(int requestCode) {
		return requestCode == mRequestCode;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (acceptRequestCode(requestCode)) {
			onActivityResult(mActivity, requestCode, resultCode, data);
		}
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			onChooseResult(activity, requestCode, intent);
		}
	}

	protected abstract void onChooseResult(Activity activity, int requestCode, Intent data);
}
