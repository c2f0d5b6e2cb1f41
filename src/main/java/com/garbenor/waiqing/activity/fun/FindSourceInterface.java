package com.garbenor.waiqing.activity.fun;

import android.os.Bundle;

import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.FilterItemInfo;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The find screen as its filter items and find style see it: items ask it to load their data and
 * tell it when the load ends; it hands the chosen conditions to a FindReceiver, keeps its cache in
 * the host and ends the find.
 */
public interface FindSourceInterface {
	public void requestLoadFilterData(FilterItem fi);
	
	public void loadFilterDataEnd(FilterItem fi);
	
	public void requestNotifyConditionChanged(FindReceiver receiver);
	
	public void addCache(Bundle bundle);
	
	public Bundle getCache();
	
	public void findFinish();
	
	public Collection<FilterItem> getAllFilterItems();
	
	public ArrayList<FilterItemInfo> getAllFilterItemInfos();
}
