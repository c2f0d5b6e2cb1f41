package com.garbenor.waiqing.ui;

import android.view.View;

import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;

/**
 * Hands a click on a grid cell to the list screen as a click on the wrapped adapter's item, as if
 * the item were a row of the list.
 */
public class WrapItemClickGridItemClickListener implements GridAdapterWrapper.OnGridItemClickListener{

	private PullToRefreshActivity mActivity;
	
	public WrapItemClickGridItemClickListener(PullToRefreshActivity activity){
		mActivity = activity;
	}
	
	@Override
	public void onGridItemClicked(GridAdapterWrapper adapter, View view, int position) {
		mActivity.onItemClick(null, adapter.getWrappedAdapter().getItem(position), view);
	}
}
