package com.garbenor.waiqing.adapter;

/**
 * Told of an InfoItemAdapter when it is made (e.g. a filter item's), before its items are added.
 */
public interface InfoItemAdapterUpdater {
	public void onUpdateInfoItemAdapter(InfoItemAdapter adapter);
}
