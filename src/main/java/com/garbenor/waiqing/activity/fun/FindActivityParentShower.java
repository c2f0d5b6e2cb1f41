package com.garbenor.waiqing.activity.fun;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityHelper;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.SlidingMenuActivityShower;

/**
 * Shows the find screen in the sliding menu of a tab host (a FindActivityParent). The find
 * screen's cache is kept here and handed back the next time it opens; when the find ends, the
 * conditions go to the current page's FindReceiver and the menu closes.
 */
public class FindActivityParentShower extends SlidingMenuActivityShower implements FindActivityParent{

	private Bundle mCache;
	
	public FindActivityParentShower(ActivityGroup activity, SlidingActivityHelper helper) {
		super(activity, helper);
	}

	@Override
	public void showFindActivity(Bundle bundle) {
		Bundle b = bundle == null ? new Bundle() : bundle;
		if(mCache != null){
			b.putBundle(Find2Activity.Extra_FindCache, mCache);
		}
		showMenuActivity(Find2Activity.class, b);
	}

	@Override
	public void addCache(Bundle bundle) {
		if(mCache == null){
			mCache = new Bundle();
		}
		if(bundle != null){
			mCache.putAll(bundle);
		}
	}

	@Override
	public void findFinish() {
		Activity find = mActivity.getLocalActivityManager().getActivity(mLastMenuActivityId);
		FindReceiver receiver = getFindReceiver(mCurrentActivity);
		if(find instanceof FindSourceInterface && receiver != null){
			((FindSourceInterface)find).requestNotifyConditionChanged(receiver);
		}
		menuFinish();
	}
	
	protected FindReceiver getFindReceiver(Activity activity){
		if(activity instanceof FindReceiver){
			return (FindReceiver)activity;
		}
		if(activity instanceof BaseActivity){
			for(FindReceiver r : ((BaseActivity)activity).getPlugins(FindReceiver.class)){
				return r;
			}
		}
		return null;
	}
}
