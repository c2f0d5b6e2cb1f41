/*
 * Builds the route list's filters: a search box, a look-range chooser shown only to leaders, and a
 * yes/no/all plan-cycle choice. The search_uid request parameter comes from one of two places. For
 * leaders, the look-range item supplies it from the chosen look type. For everyone else, a
 * registered HttpParamActivityPlugin adds -1. The param plugin is removed before the items are
 * rebuilt, registered again only for non-leaders, and removed on destroy.
 */
package com.garbenor.waiqing.ui.a.plan;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.FilterItemCreatorActivityPlugin;
import com.garbenor.waiqing.ui.a.filteritem.LookRangeFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.LookType;
import com.garbenor.waiqing.ui.a.filteritem.MultiItemFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SearchFilterItem2;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;
import java.util.List;

public class RouteFilterItemCreatorActivityPlugin extends FilterItemCreatorActivityPlugin{
	
	/**
	 * A single instance is kept so that the object registered is the same one later removed.
	 */
	private SearchUidHttpParamActivityPlugin paramActivityPlugin = new SearchUidHttpParamActivityPlugin();
	
	@Override
	public void onCreateFilterItems(BaseActivity activity, List<FilterItem> filterItemList) {
		// Removed first so that a repeat call starts unregistered, and a user who is now a leader
		// no longer gets the fixed -1.
		mActivity.removePlugin(paramActivityPlugin);
		
		filterItemList.clear();
		filterItemList.add(new SearchFilterItem2("search", R.string.route_manage_search_tip)
				.setType(1));
		
		LookRangeFilterItem lookRangeFilterItem = new LookRangeFilterItem().setLookRangeHttpKey("search_uid");
		if(WQApplication.isLeader()){
			// Leader choices map to search_uid values: all staff gives "-1", subordinates give
			// "0", and "me" has a null value.
			lookRangeFilterItem.addLookType(new LookType.SubordinateAndMeLookType().setHttpValue("-1").setName(WUtils.getString(R.string.all_staff)));
			lookRangeFilterItem.addLookType(new LookType.SubordinateLookType().setHttpValue("0"));
			lookRangeFilterItem.addLookType(new LookType.MeLookType().setHttpValue(null));
			filterItemList.add(lookRangeFilterItem);
		}else{
			// non-leaders always search with search_uid=-1
			mActivity.registerPlugin(paramActivityPlugin);
		}
		
		// The options are at index 0 "1" (yes), index 1 "2" (no) and index 2 "" (all), so default
		// index 2 starts on all.
		filterItemList.add(new MultiItemFilterItem("add_cycle_type", R.string.route_manage_filter_item_plan)
			.setAddAll(false).addInfoItem("1", R.string.yes).addInfoItem("2", R.string.no).addInfoItem("",R.string.all)
			.setDefaultSelectIndex(2));
		
	}
	
	@Override
	protected void onDestroy() {
		mActivity.removePlugin(paramActivityPlugin);
	}
	
	public static class SearchUidHttpParamActivityPlugin implements HttpParamActivityPlugin{
		@Override
		public void onAddHttpParam(HashMap<String, String> param) {
			param.put("search_uid", "-1");
		}
	}

}
