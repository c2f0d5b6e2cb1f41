package com.garbenor.waiqing.ui.offline;

/**
 * Handed by the offline data screen to a download item's own view: asks the screen to download the
 * data of that url again (its item is rebuilt when done).
 */
public interface OfflineActivityCallback {
	public void requestUpdateUI(String downloadUrl);
}
