package com.garbenor.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * An adapter whose rows of some view types stay pinned at the top of the list while the rows
 * after them scroll under.
 */
public interface StickyHeader {

	/**
	 * Whether rows of the view type are pinned.
	 */
	public boolean isItemViewTypeSticky(int viewType);

	/**
	 * The view shown pinned for the header row at headerPosition, while the row at position is the
	 * first visible one.
	 */
	public View getStickyHeaderView(View convertView, int position, int headerPosition, ViewGroup parent);
}
