package com.garbenor.waiqing.ui;

import android.app.Activity;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.ActivityValueTransfer;

import java.util.HashMap;

/**
 * Adds the request values the screen was launched with (ActivityValueTransfer.addHttpMapValue by
 * the caller) to the screen's requests.
 */
public class InputHttpValueActivityPlugin extends ActivityPlugin<Activity> implements HttpParamActivityPlugin{

	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		params.putAll(ActivityValueTransfer.getInputHttpMapValue(mActivity));
	}
}
