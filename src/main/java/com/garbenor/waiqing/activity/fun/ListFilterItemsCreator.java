package com.garbenor.waiqing.activity.fun;

import com.garbenor.waiqing.ui.a.filteritem.FilterItem;

import java.util.List;

/**
 * Makes the filter items of a list screen (its function's items, then its custom fields' items).
 */
public interface ListFilterItemsCreator {
	public List<FilterItem> createListFilterItems();
	
	public List<FilterItem> getAllFilterItems();
	
	public void resetFilterItems();
}
