package com.garbenor.waiqing.ui.a.filteritem;

import android.os.Bundle;

import com.garbenor.core.Listener;
import com.garbenor.waiqing.activity.fun.FindActivityShower;

/**
 * Lets the list screen add its values to the find screen's bundle before another shower shows it.
 */
public class FindActivityBundleInitShower implements FindActivityShower{

	private FindActivityShower mShower;
	private Listener<Bundle> mBundleInitListener;
	
	public FindActivityBundleInitShower(FindActivityShower shower, Listener<Bundle> bundleInitListener){
		mShower = shower;
		mBundleInitListener = bundleInitListener;
	}
	
	@Override
	public void showFindActivity(Bundle bundle) {
		if(bundle == null){
			bundle = new Bundle();
		}
		mBundleInitListener.onListenCallback(bundle);
		mShower.showFindActivity(bundle);
	}
}
