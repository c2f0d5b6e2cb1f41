package com.garbenor.waiqing.ui;

import com.garbenor.core.BaseActivity;

/**
 * Builds the text a list shows when it has nothing to show.
 */
public interface NoResultTextProvider {
	public CharSequence onBuildNoResultText(BaseActivity activity);
}
