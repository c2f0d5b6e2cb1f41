package com.garbenor.waiqing.activity.fun;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;

import java.util.Collection;
import java.util.HashMap;

/**
 * A list's side of a find: its filter items (given the chosen data) and the refresh with the
 * chosen filter data, keyed by filter item id.
 */
public interface FindReceiver extends ActivityBasePlugin{
	public Collection<FilterItem> getAllFilterItems();
	
	public void refresh(HashMap<String, DataContext> filterDatas);
}
