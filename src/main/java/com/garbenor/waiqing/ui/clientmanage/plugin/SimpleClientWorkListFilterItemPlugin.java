package com.garbenor.waiqing.ui.clientmanage.plugin;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.MultiItemFilterItem;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the client list by the work done for each client: "1" done, "2" not done, sent under the
 * given http key.
 */
public class SimpleClientWorkListFilterItemPlugin implements ClientWorkListFilterItemPlugin {

	private String mHttpKey;
	
	/**
	 * The work function whose state is filtered; the server tells it by the list's own fun id.
	 */
	private String mWorkFunId;
	
	public SimpleClientWorkListFilterItemPlugin(String httpKey,String workFunId){
		mHttpKey = httpKey;
		mWorkFunId = workFunId;
	}
	
	@Override
	public List<FilterItem> useClientWorkListFilterItem(BaseActivity activity) {
		List<FilterItem> items = new ArrayList<FilterItem>();
		items.add(new MultiItemFilterItem(mHttpKey, R.string.visit)
				.addInfoItem("1", R.string.visit_plan_visited)
				.addInfoItem("2", R.string.clientvisit_no_visit));
		return items;
	}
}
