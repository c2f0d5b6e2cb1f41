/*
 * Keeps a count of started activities to tell when the whole app enters or leaves the foreground.
 * A new activity is started before the old one is stopped, so switching screens keeps the count
 * above zero. Only the change from 0 to 1 reports foreground, and only the change from 1 to 0
 * reports background.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {

	/**
	 * The count is only correct if this callback is registered before any activity starts.
	 */
	private int activityStartedCount = 0;
	private AppForegroundStatusListener mAppForegroundStatusListener;
	
	public interface AppForegroundStatusListener {
		void onAppBackground();
		void onAppForeground();
	}
	
	public AppForegroundStatusListener getAppForegroundStatusListener() {
		return mAppForegroundStatusListener;
	}

	public void setAppForegroundStatusListener(
			AppForegroundStatusListener appForegroundListener) {
		this.mAppForegroundStatusListener = appForegroundListener;
	}

	@Override
	public void onActivityStarted(Activity activity) {
        if (++activityStartedCount == 1) {
        	if (mAppForegroundStatusListener != null) {
        		// An exception from the listener is swallowed, so a failing listener cannot break
        		// the lifecycle dispatch.
        		try {
					mAppForegroundStatusListener.onAppForeground();
				} catch (Exception e) {
				}
        	}
        }
	}

	@Override
	public void onActivityStopped(Activity activity) {
        if (--activityStartedCount == 0) {
        	if (mAppForegroundStatusListener != null) {
        		try {
					mAppForegroundStatusListener.onAppBackground();
				} catch (Exception e) {
				}
        	}
        }
		
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
