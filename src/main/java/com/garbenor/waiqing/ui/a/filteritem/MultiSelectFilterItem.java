/*
 * Filter item that puts a single row with an arrow into the filter list. The row is labelled with
 * the selected name, or with the "select" string when no name is set. A
 * MultiSelectItemViewProvider draws the row, and FindStyleVersion2's bottom-line wrapper wraps the
 * header adapter. An observer keyed by this item's id refreshes the row when the filter data
 * changes.
 */
package com.garbenor.waiqing.ui.a.filteritem;

import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class MultiSelectFilterItem extends SimpleFilterItem{

	public MultiSelectFilterItem(String id,String name) {
		super(id, name);
	}
	
	@Override
	public void onBuildFilterAdapter(FindStyle findStyle, final InfoItemAdapter adapter) {
		InfoItemAdapter.InfoItem item = InfoItemAdapter.InfoItem.build(getSelectItemId(), 
				TextUtils.isEmpty(mSelectItemName) ? WUtils.getString(R.string.select) : mSelectItemName)
				.showArrow(true);
		setFilterHeaderAdapterCreator(new FilterItem.FilterHeaderAdapterCreator() {
			
			@Override
			public BaseAdapter onCreateFilterHeadAdapter(ListAdapter adapter) {
				return new FindStyleVersion2.FilterHeaderBottomLineAdapterWrapper(adapter, MultiSelectFilterItem.this);
			}
		});
		
		item.viewProvider(new MultiSelectItemViewProvider(this));
		adapter.addItem(item);
		addFilterDataObserver(new UpdateInfoItemFilterDataObserver(getId()));
	}

}
