/*
 * Callback reporting a selection change for one order's goods line.
 */
package com.garbenor.waiqing.ui.report.arrival;

public interface ArrivalOrderChangeListener {
	void onArrivalOrderChanged(String id,boolean selected,ArrivalOrder.GoodsInfoDTO goods);
}
