/*
 * Copies list results from events into a SetBaseAdapter. A single refresh replaces the adapter's
 * content and a bottom load appends to it. The list is read from the event's return parameter at
 * the constructor's index, and failed events and the other two callbacks leave the adapter
 * unchanged.
 */
package com.garbenor.waiqing.ui;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.Event;

import java.util.List;

public class SimpleSetAdapterPullToRefreshStatusListener implements PullToRefreshPlugin.PullToRefeshStatusListener{

	private SetBaseAdapter mAdapter;
	private int mParamIndex;
	
	public SimpleSetAdapterPullToRefreshStatusListener(SetBaseAdapter<?> adapter,int paramIndex){
		mAdapter = adapter;
		mParamIndex = paramIndex;
	}
	
	@Override
	public void onRefreshEventEnd(Event event) {
	}

	@Override
	public void onPullUpLoadEventEnd(Event event) {
	}

	@Override
	public void onBottomLoadEventEnd(Event event) {
		if(event.isSuccess()){
			// The return parameter at that index must be a List, or the cast throws.
			mAdapter.addAll((List)event.getReturnParamAtIndex(mParamIndex));
		}
	}

	@Override
	public void onOneRefreshEventEnd(Event event) {
		if(event.isSuccess()){
			mAdapter.replaceAll((List)event.getReturnParamAtIndex(mParamIndex));
		}
	}
}
