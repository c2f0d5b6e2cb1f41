package com.garbenor.waiqing.adapter;

import android.view.View;

import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;

/**
 * Told of a click on a child view of an InfoItem row (see InfoItemAdapterClickListener).
 */
public interface InfoItemChildViewClickListener {
	public void onInfoItemChildViewClick(View v,InfoItem item);
}
