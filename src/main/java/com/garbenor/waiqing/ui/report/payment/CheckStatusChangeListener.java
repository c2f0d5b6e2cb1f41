/*
 * Callback receiving an item id, its checked state and a due time string.
 */
package com.garbenor.waiqing.ui.report.payment;

public interface CheckStatusChangeListener {
	void onCheckStatusChanged(String id, boolean check, String dueTime);
}
