package com.garbenor.waiqing.ui;

import android.view.View;

import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;

/**
 * Hands a click on a grid cell to the screen as a click on the item of the wrapped adapter (an
 * InfoItem reaches the screen's onInfoItemClicked, as a list row would).
 */
public class WrapItemClickGridItemClickListener implements GridAdapterWrapper.OnGridItemClickListener {

	private final PullToRefreshActivity mActivity;

	public WrapItemClickGridItemClickListener(PullToRefreshActivity activity){
		mActivity = activity;
	}

	@Override
	public void onGridItemClicked(GridAdapterWrapper adapter, View view, int position) {
		mActivity.onItemClick(null, adapter.getWrappedAdapter().getItem(position), view);
	}
}
