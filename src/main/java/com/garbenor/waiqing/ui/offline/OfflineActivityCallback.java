package com.garbenor.waiqing.ui.offline;

/**
 * Handed by the offline data screen to a download item's own view: asks the screen to rebuild the
 * item of that download url.
 */
public interface OfflineActivityCallback {
	public void requestUpdateUI(String downloadUrl);
}
