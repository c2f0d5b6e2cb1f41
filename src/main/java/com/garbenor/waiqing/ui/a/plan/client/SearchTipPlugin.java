package com.garbenor.waiqing.ui.a.plan.client;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;

/**
 * What the search key of the plan's client chooser looks for: clients by name while the list
 * shows, a place (the map's area) while the map shows.
 */
public class SearchTipPlugin extends ActivityPlugin<BaseActivity>{
	
	public static enum SearType{
		SearType_Client,
		SearType_Area
	}
	
	public SearType getSearchClient(){
		android.view.View map = mActivity.findViewById(com.garbenor.waiqing.ui.common_module.R.id.viewMap);
		return map != null && map.getVisibility() == android.view.View.VISIBLE ? SearType.SearType_Area : SearType.SearType_Client;
	}
}
