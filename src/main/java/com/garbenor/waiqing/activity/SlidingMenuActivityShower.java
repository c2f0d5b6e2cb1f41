/*
 * Runs an activity inside the behind view of a sliding menu hosted by an ActivityGroup, and
 * restarts the group's current activity when the menu closes. showMenuActivity starts the menu
 * activity through the group's LocalActivityManager, first destroying the previous one by id, then
 * opens the menu after a short delay. menuFinish shows the content again, which leads to onClosed
 * and that restart.
 */
package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityHelper;
import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.utils.WUtils;

public class SlidingMenuActivityShower implements SlidingMenu.OnClosedListener{
	
	protected String mLastMenuActivityId;
	protected Activity mCurrentActivity;
	protected SlidingActivityHelper mSlidingHelper;
	protected ActivityGroup mActivity;
	
	public SlidingMenuActivityShower(ActivityGroup activity,SlidingActivityHelper helper){
		mActivity = activity;
		mSlidingHelper = helper;
		mSlidingHelper.getSlidingMenu().setOnClosedListener(this);
	}
	
	public void showMenuActivity(Class<?> clazz,Bundle bundle){
		final ActivityGroup a = mActivity;
		// The host's function id is read before the intent is built, and the extra is set only if
		// the intent still lacks "fun_id" after onInitIntent and the launch manager have run, so
		// their values take precedence.
		final String funId = WUtils.getFunId(a);
		mCurrentActivity = mActivity.getCurrentActivity();
		Intent intent = new Intent(a,clazz);
		if(bundle != null){
			intent.putExtras(bundle);
		}
		onInitIntent(intent);
		ActivityLaunchManager.getInstance().onStartActivity(intent, a);
		if(TextUtils.isEmpty(intent.getStringExtra("fun_id"))){
			intent.putExtra("fun_id", funId);
		}
        // Only one menu activity is kept alive: the one started last is destroyed by its saved id
        // before the new one starts.
        if(!TextUtils.isEmpty(mLastMenuActivityId)){
        	SystemUtils.destroy(a, mLastMenuActivityId);
        }
        mLastMenuActivityId = WUtils.getActivityId(intent);
        mSlidingHelper.setBehindContentView(a.getLocalActivityManager().startActivity(mLastMenuActivityId, intent)
        	.getDecorView(), new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
        // The menu opens 20 ms later through the sliding menu's message queue rather than
        // immediately.
        mSlidingHelper.getSlidingMenu().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mSlidingHelper.getSlidingMenu().showMenu();
			}
		}, 20);
	}
	
	protected void onInitIntent(Intent intent){}
	
	public SlidingActivityHelper getSlidingActivityHelper(){
		return mSlidingHelper;
	}

	@Override
	public void onClosed() {
		internalMenuFinish();
	}
	
	public void menuFinish(){
		mSlidingHelper.getSlidingMenu().showContent();
	}
	
	private void internalMenuFinish(){
		// mCurrentActivity stays null until showMenuActivity first runs; after that the same
		// activity is restarted under its class name with its original intent.
		if(mCurrentActivity != null){
			mActivity.getLocalActivityManager().startActivity(
					mCurrentActivity.getClass().getName(),
					mCurrentActivity.getIntent());
		}
	}
}
