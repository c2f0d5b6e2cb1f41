package com.garbenor.waiqing.function;

import com.garbenor.core.BaseActivity;

import java.util.HashMap;

/**
 * Adds parameters to each request of a function's screens, from the screen (its intent).
 */
public interface FunCommonHttpParamProvider {
	public void onAddHttpParams(BaseActivity activity, HashMap<String, String> values);
}
