package com.garbenor.waiqing.ui;

import java.util.HashMap;

/**
 * Adds the parameters every request of a function carries.
 */
public interface HttpParamProvider {
	public void onAddHttpParam(HashMap<String, String> params);
}
