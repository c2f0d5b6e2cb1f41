package com.garbenor.waiqing.ui.a.web;

import android.app.Activity;

/**
 * An app manager (WQApplication.addManager) that may handle a link a web page opens, e.g. a
 * native deep link; true when it handled it, so the page does not load it.
 */
public interface WebUrlOverridePlugin {
	public boolean onOverrideUrlLoading(Activity activity, String url);
}
