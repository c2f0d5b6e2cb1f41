package com.garbenor.waiqing.test;

import com.garbenor.waiqing_core.R;

/**
 * Debug screen (TestManager's menu): the app's own requests (not web pages) so far, each with its
 * count and the size of their parameters.
 */
public class JavaTrafficActivity extends WebTrafficActivity{

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.traffic_java;
	}

	@Override
	protected boolean isWeb() {
		return false;
	}
}
