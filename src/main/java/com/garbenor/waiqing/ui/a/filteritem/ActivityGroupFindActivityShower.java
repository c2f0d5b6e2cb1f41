package com.garbenor.waiqing.ui.a.filteritem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Listener;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.XActivityGroup;
import com.garbenor.waiqing.activity.fun.Find2Activity;
import com.garbenor.waiqing.activity.fun.FindActivityShower;

import java.util.HashMap;

/**
 * The find screen of a group holding several lists (pages or tabs): it opens with the filter
 * data last chosen, and the data it returns is kept and handed to the refresh listener, which
 * refreshes the lists with it.
 */
public class ActivityGroupFindActivityShower extends ActivityPlugin<BaseActivity> implements FindActivityShower{

	private XActivityGroup mGroup;
	private FindStyle mFindStyle;
	private HashMap<String, DataContext> mFilterDatas = new HashMap<String, DataContext>();
	private Listener<HashMap<String, DataContext>> mRefreshListener;
	
	public ActivityGroupFindActivityShower(XActivityGroup group, FindStyle findStyle){
		mGroup = group;
		mFindStyle = findStyle;
	}
	
	public ActivityGroupFindActivityShower setRefreshListener(Listener<HashMap<String, DataContext>> listener){
		mRefreshListener = listener;
		return this;
	}
	
	public HashMap<String, DataContext> getFilterDatas(){
		return mFilterDatas;
	}
	
	@Override
	public void showFindActivity(Bundle bundle) {
		// The group's current list opens the find screen and gets its result (an embedded
		// screen's result comes back to it), so this is one of its plugins.
		Activity child = mGroup.getCurrentActivity();
		if(!(child instanceof BaseActivity)){
			return;
		}
		((BaseActivity)child).registerPlugin(this);
		mActivity = (BaseActivity)child;
		Bundle b = new Bundle();
		if(mGroup.getIntent().getExtras() != null){
			b.putAll(mGroup.getIntent().getExtras());
		}
		if(bundle != null){
			b.putAll(bundle);
		}
		b.putSerializable(FindStyle.Extra_FilterData, mFilterDatas);
		SystemUtils.launchActivityForResult(mActivity, Find2Activity.class, b, FindStyle.RequestCode_Find);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == FindStyle.RequestCode_Find && resultCode == Activity.RESULT_OK && data != null){
			HashMap<String, DataContext> datas = (HashMap<String, DataContext>)data.getSerializableExtra(FindStyle.Extra_FilterData);
			mFilterDatas = datas == null ? new HashMap<String, DataContext>() : datas;
			if(mRefreshListener != null){
				mRefreshListener.onListenCallback(mFilterDatas);
			}
		}
	}
}
