package com.garbenor.waiqing.activity;

import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing_core.R;

public class SimpleLocationMapActivity extends XMapActivity{
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		// Only the title differs from the base map screen.
		ba.mTitleTextStringId = R.string.location;
	}
	
	@Override
	protected void setUpMapIfNeeded() {
		super.setUpMapIfNeeded();
	}
}
