package com.garbenor.waiqing.ui;

import java.util.HashMap;

/**
 * Adds common values to the requests of a function's screens (FunctionConfiguration.setCommonHttpParamProvider).
 */
public interface HttpParamProvider {
	public void onAddHttpParam(HashMap<String, String> params);
}
