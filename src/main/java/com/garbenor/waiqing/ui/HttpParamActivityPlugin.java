package com.garbenor.waiqing.ui;

import com.garbenor.core.ActivityBasePlugin;

import java.util.HashMap;

/**
 * A plugin of a screen that adds its values to the screen's requests: every plugin of this type
 * registered on the activity is asked in turn (WUtils.buildHttpValuesByPlugin).
 */
public interface HttpParamActivityPlugin extends ActivityBasePlugin{
	public void onAddHttpParam(HashMap<String, String> params);
}
