/*
 * Working replacement for AndroidSwipeLayout (com.daimajia.swipe): an adapter whose rows hold a
 * SwipeLayout.
 */
package com.daimajia.swipe.interfaces;

public interface SwipeAdapterInterface {

	/** The view id of the SwipeLayout in the row at position. */
	int getSwipeLayoutResourceId(int position);

	void notifyDatasetChanged();
}
