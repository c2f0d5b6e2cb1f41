package com.garbenor.waiqing.ui.daka.dakainterface;

import com.garbenor.waiqing.adapter.InfoItemAdapter;

import java.util.List;

/**
 * Reorders the items of the attendance status filter.
 */
public interface DakaStatusFilterItemSortPlugin {
	public void sort(List<InfoItemAdapter.InfoItem> outList);
}
