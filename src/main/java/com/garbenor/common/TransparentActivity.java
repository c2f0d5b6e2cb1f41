package com.garbenor.common;

import com.garbenor.core.BaseActivity;

/**
 * A screen with nothing of its own (no title, no content, a see-through window): its plugins, named
 * in the intent, show what it is for, e.g. a dialog over the screen below.
 */
public class TransparentActivity extends BaseActivity {

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		ba.mHasTitle = false;
		ba.mSetContentView = false;
	}
}
