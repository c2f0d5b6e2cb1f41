/*
 * Shows one arrow row with the id "search" and the hint as its name. When that row is chosen, a
 * new Bundle is filled from the search bundle plus the current function id, and the search
 * activity is launched, not for a result.
 */
package com.garbenor.waiqing.ui.a.filteritem;

import android.app.Activity;
import android.os.Bundle;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

/**
 * The search row of a find screen: its hint, which opens the function's search screen (with the
 * search bundle and the screen's function id). It filters nothing itself.
 */
public class SearchFilterItem extends FilterItem{

	private Class<?> mSearchActivityClass;
	private Bundle mSearchBundle;
	
	public SearchFilterItem(String hint, Class<?> searchActivityClass) {
		super("search", hint);
		mSearchActivityClass = searchActivityClass;
	}
	
	public SearchFilterItem setSearchBundle(Bundle bundle){
		mSearchBundle = bundle;
		return this;
	}
	
	@Override
	public SearchFilterItem setType(int type) {
		super.setType(type);
		return this;
	}
	
	@Override
	public void onBuildFilterAdapter(FindStyle findStyle, InfoItemAdapter infoItemAdapter) {
		infoItemAdapter.addItem(InfoItem.build(getId(), getName()).showArrow(true));
	}
	
	@Override
	protected void onFindInfoItemChoosed(Activity activity, InfoItem item) {
		// A new Bundle is made on each launch, so adding "fun_id" copies the stored search bundle
		// rather than changing it.
		Bundle bundle = new Bundle();
		if(mSearchBundle != null){
			bundle.putAll(mSearchBundle);
		}
		// This is written after putAll, so it replaces any "fun_id" the search bundle carried.
		bundle.putString("fun_id", WUtils.getFunId(activity));
		SystemUtils.launchActivity(activity, mSearchActivityClass, bundle);
	}
	
	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
	}
}
