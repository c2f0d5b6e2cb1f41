/*
 * Finishes the host activity when an onLocationExpired callback arrives, but only if
 * SystemUtils.isInBackground reports true and the activity has stayed paused longer than
 * mAutoFinishTime. onPause records the pause time from XApplication.getFixSystemTime and onResume
 * resets it to 0, so 0 means the activity is resumed or has not been paused yet.
 */
package com.garbenor.waiqing.ui.a.comment;

import android.app.Activity;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.FillActivity;

public class BackgroundAutoFinishDestroyPlugin extends ActivityPlugin<Activity> implements FillActivity.OnLocationExpirePlugin{

	private final long mAutoFinishTime;
	public BackgroundAutoFinishDestroyPlugin() {
		// 3 * 60 * 1000 = 180000, read in the same units that XApplication.getFixSystemTime
		// returns.
		mAutoFinishTime = 3 * 60 * 1000;
	}
	
	public BackgroundAutoFinishDestroyPlugin(int time){
		mAutoFinishTime = time;
	}
	
	private long mActivityPauseTime;
	
	@Override
	protected void onResume() {
		super.onResume();
		mActivityPauseTime = 0;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mActivityPauseTime = XApplication.getFixSystemTime();
	}
	
	@Override
	public void onLocationExpired() {
		if (SystemUtils.isInBackground(mActivity)) {
			// A zero timestamp keeps a resumed activity open. Example with the default threshold:
			// paused at T, a callback at T + 180001 finishes it, while one at T + 180000 does not,
			// because the comparison is strict.
			if (mActivityPauseTime != 0 && 
					(XApplication.getFixSystemTime() - mActivityPauseTime > mAutoFinishTime)) {
				if(!mActivity.isDestroyed()){
					mActivity.finish();
				}
			}
		}
	}
}
