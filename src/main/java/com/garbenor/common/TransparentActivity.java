package com.garbenor.common;

import com.garbenor.core.BaseActivity;

/**
 * A see-through screen without layout or title, for the plugins named in its intent to show
 * their dialogs over whatever is on screen.
 */
public class TransparentActivity extends BaseActivity {

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mHasTitle = false;
		ba.mSetContentView = false;
	}
}
