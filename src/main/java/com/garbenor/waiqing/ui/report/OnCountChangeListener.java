package com.garbenor.waiqing.ui.report;

import com.garbenor.waiqing.adapter.InfoItemAdapter;

/**
 * Told when the count of a goods row changes (typed, or by its minus and plus buttons); the row's
 * info holds the new count.
 */
public interface OnCountChangeListener {
	public void onCountChange(InfoItemAdapter.InfoItem item);
}
