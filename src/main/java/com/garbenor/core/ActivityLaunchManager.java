package com.garbenor.core;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Knows the activity in front, and lets intercepters see every start of one of the app's
 * activities (BaseActivity.startActivityForResult asks onStartActivity): LaunchIntercepters may
 * add to the intent, then a LaunchIntercepter2 may take the start over (true: the start is
 * dropped).
 */
public class ActivityLaunchManager {

	public interface LaunchIntercepter {
		public void onInterceptLaunchActivity(Intent intent, Activity activity);
	}

	public interface LaunchIntercepter2 {
		public boolean onInterceptLaunchActivity(Intent intent, Activity activity, int requestCode);
	}

	private static final ActivityLaunchManager sInstance = new ActivityLaunchManager();

	public static ActivityLaunchManager getInstance() {
		return sInstance;
	}

	private final List<LaunchIntercepter>	mLaunchIntercepters = new ArrayList<LaunchIntercepter>();
	private final List<LaunchIntercepter2>	mLaunchIntercepters2 = new ArrayList<LaunchIntercepter2>();
	private WeakReference<Activity>			mCurrentActivity;

	private ActivityLaunchManager() {
	}

	public synchronized void registerLaunchIntercepter(LaunchIntercepter i) {
		if (!mLaunchIntercepters.contains(i)) {
			mLaunchIntercepters.add(i);
		}
	}

	public synchronized void unregisterLaunchIntercepter(LaunchIntercepter i) {
		mLaunchIntercepters.remove(i);
	}

	public synchronized void registerLaunchIntercepter2(LaunchIntercepter2 i) {
		if (!mLaunchIntercepters2.contains(i)) {
			mLaunchIntercepters2.add(i);
		}
	}

	public synchronized void unregisterLaunchIntercepter2(LaunchIntercepter2 i) {
		mLaunchIntercepters2.remove(i);
	}

	public boolean onStartActivity(Intent intent, Activity activity) {
		return onStartActivity(intent, activity, -1);
	}

	/**
	 * true: an intercepter took the start over. Intents without a component (other apps') pass
	 * unchanged.
	 */
	public boolean onStartActivity(Intent intent, Activity activity, int requestCode) {
		if (intent == null || intent.getComponent() == null) {
			return false;
		}
		List<LaunchIntercepter> list;
		List<LaunchIntercepter2> list2;
		synchronized (this) {
			list = new ArrayList<LaunchIntercepter>(mLaunchIntercepters);
			list2 = new ArrayList<LaunchIntercepter2>(mLaunchIntercepters2);
		}
		for (LaunchIntercepter i : list) {
			i.onInterceptLaunchActivity(intent, activity);
		}
		for (LaunchIntercepter2 i : list2) {
			if (i.onInterceptLaunchActivity(intent, activity, requestCode)) {
				return true;
			}
		}
		return false;
	}

	void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity == null ? null : new WeakReference<Activity>(activity);
	}

	void clearCurrentActivity(Activity activity) {
		if (getCurrentActivity() == activity) {
			mCurrentActivity = null;
		}
	}

	/**
	 * The activity resumed last (and not paused since), or null.
	 */
	public Activity getCurrentActivity() {
		WeakReference<Activity> ref = mCurrentActivity;
		return ref == null ? null : ref.get();
	}
}
