/*
 * Callback receiving an id, a checked state, and the strings num and totle.
 */
package com.garbenor.waiqing.ui.report.payment;

public interface SumChangeListener {
	void onSumChanged(String id, boolean check,String num, String totle);
}
