package com.garbenor.waiqing.ui;

import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.utils.WUtils;

/**
 * The load parameter of a list is the map of values that the activity's HttpParamActivityPlugins
 * add, built anew for each load.
 */
public class HttpParamActivityPluginLoadEventParamProvider implements SimplePullToRefreshPlugin.LoadEventParamProvider{

	private BaseActivity mActivity;
	
	public HttpParamActivityPluginLoadEventParamProvider(BaseActivity activity){
		mActivity = activity;
	}
	
	@Override
	public Object buildLoadEventParam(SimplePullToRefreshPlugin plugin) {
		return WUtils.buildHttpValuesByPlugin(mActivity);
	}
}
