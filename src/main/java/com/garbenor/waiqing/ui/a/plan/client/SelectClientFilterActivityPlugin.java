package com.garbenor.waiqing.ui.a.plan.client;

import android.os.Bundle;

import com.garbenor.core.ActivityPlugin;

/**
 * Starts the plan's client chooser once it is made: its plugins and buttons are built
 * (setAllPreEventEnd) and the first clients are searched with the launch's conditions.
 */
public class SelectClientFilterActivityPlugin extends ActivityPlugin<SelectClientActivity>{
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActivity.setAllPreEventEnd();
		mActivity.refresh(null);
	}
}
