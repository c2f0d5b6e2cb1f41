/*
 * Handles the end of an event that adds or edits one item in a list. On success it looks for a
 * returned object of the item class. If one is found, it is updated or inserted at position 0 of
 * the adapter; if not, the whole list is reloaded through the pull-to-refresh plugin. Failed
 * events are ignored.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;

public class AddOrRefreshActivityEventHandler<T> implements BaseActivity.ActivityEventHandler{
	
	private PullToRefreshPlugin<?> mPullToRefreshPlugin;
	private SetBaseAdapter<T> mAdapter;
	private Class<T> mItemClass;
	
	public AddOrRefreshActivityEventHandler(PullToRefreshPlugin<?> p,SetBaseAdapter<T> adapter,
			Class<T> itemClass){
		mPullToRefreshPlugin = p;
		mItemClass = itemClass;
		mAdapter = adapter;
	}
	
	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		if(event.isSuccess()){
			T item = event.findReturnParam(mItemClass);
			if(item == null){
				mPullToRefreshPlugin.startRefresh();
			}else{
				mAdapter.updateOrInsertItem(0, item);
			}
		}
	}

}
