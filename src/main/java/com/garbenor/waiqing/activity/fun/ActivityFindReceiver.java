package com.garbenor.waiqing.activity.fun;

import android.app.Activity;
import android.content.Intent;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.RefreshActivityPlugin;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;

import java.util.Collection;
import java.util.HashMap;

/**
 * The find receiver of a screen that is no list of its own (a map, a statistic): its function's
 * filter items are made when it is registered and add their values to the screen's requests; the
 * data chosen on the find screen (its result) is set on them and the screen's
 * RefreshActivityPlugins reload.
 */
public class ActivityFindReceiver extends ActivityPlugin<BaseActivity> implements FindReceiver{

	private ListFilterItemsCreatorImpl mFilterItemsCreator;
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mFilterItemsCreator = new ListFilterItemsCreatorImpl(activity);
		mFilterItemsCreator.createListFilterItems();
	}
	
	@Override
	public Collection<FilterItem> getAllFilterItems() {
		return mFilterItemsCreator.getAllFilterItems();
	}

	@Override
	public void refresh(HashMap<String, DataContext> filterDatas) {
		for(FilterItem fi : getAllFilterItems()){
			fi.setCurrentFilterData(filterDatas == null ? null : filterDatas.get(fi.getId()));
		}
		for(RefreshActivityPlugin p : mActivity.getPlugins(RefreshActivityPlugin.class)){
			p.onRefresh();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == FindStyle.RequestCode_Find && resultCode == Activity.RESULT_OK && data != null){
			refresh((HashMap<String, DataContext>)data.getSerializableExtra(FindStyle.Extra_FilterData));
		}
	}
}
