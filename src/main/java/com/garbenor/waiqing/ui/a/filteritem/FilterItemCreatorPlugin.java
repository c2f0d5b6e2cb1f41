package com.garbenor.waiqing.ui.a.filteritem;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.BaseActivity;

import java.util.List;

/**
 * A plugin of a list or find screen that adds its own filter items to those of the function.
 */
public interface FilterItemCreatorPlugin extends ActivityBasePlugin{
	public void onCreateFilterItems(BaseActivity activity, List<FilterItem> filterItems);
}
