package com.garbenor.waiqing.ui.a.common_modules;

import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.Event;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.utils.WUtils;

/**
 * A list screen of the newly added records (the ones the function's "new" mark counts): once a
 * refresh of the list has loaded them, they are seen and the function's new mark is cleared. T:
 * the type of the list's records.
 */
public class NewAddListItemActivityPlugin<T> extends ActivityPlugin<ListItemActivity<T>>
		implements PullToRefreshPlugin.PullToRefeshStatusListener{

	@Override
	protected void onAttachActivity(ListItemActivity<T> activity) {
		super.onAttachActivity(activity);
		if(activity.getPullToRefreshPlugin() != null){
			activity.getPullToRefreshPlugin().addPullToRefreshStatusListener(this);
		}
	}

	@Override
	public void onRefreshEventEnd(Event event) {
	}

	@Override
	public void onOneRefreshEventEnd(Event event) {
		if(event.isSuccess()){
			WQApplication.clearFunctionSubUnread(WUtils.getFunId(mActivity));
		}
	}

	@Override
	public void onBottomLoadEventEnd(Event event) {
	}

	@Override
	public void onPullUpLoadEventEnd(Event event) {
	}
}
