/*
 * On each filter change, finds the row with the given id in the item's adapter. It then sets that
 * row's info to the choice's text, or to null when nothing is chosen, and refreshes the adapter.
 */
package com.garbenor.waiqing.ui.a.filteritem;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter;

/**
 * Shows a filter item's current choice as the info of one of its option rows.
 */
public class UpdateInfoItemFilterDataObserver implements FilterItem.FilterDataObserver{

	private String mInfoItemId;
	
	public UpdateInfoItemFilterDataObserver(String infoItemId){
		mInfoItemId = infoItemId;
	}
	
	@Override
	public void onFilterDataChanged(FilterItem item) {
		InfoItemAdapter adapter = item.getInfoItemAdapter();
		// Nothing is updated before the item's adapter exists.
		if(adapter == null){
			return;
		}
		InfoItemAdapter.InfoItem info = adapter.findInfoItemById(mInfoItemId);
		if(info != null){
			DataContext data = item.getCurrentFilterData();
			info.mInfo = data == null ? null : data.showString;
			adapter.notifyDataSetChanged();
		}
	}
}
