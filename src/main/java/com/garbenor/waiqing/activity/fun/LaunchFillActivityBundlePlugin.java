package com.garbenor.waiqing.activity.fun;

import android.os.Bundle;

import com.garbenor.core.ActivityBasePlugin;

/**
 * An activity plugin that adds to the bundle a detail screen opens its record's fill screen with.
 */
public interface LaunchFillActivityBundlePlugin extends ActivityBasePlugin{
	public void onHandleLaunchFillActivityBundle(Bundle bundle);
}
