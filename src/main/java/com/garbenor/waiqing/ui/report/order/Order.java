package com.garbenor.waiqing.ui.report.order;

import com.garbenor.waiqing.ui.report.Report;

/**
 * One goods row of an order (fun 12): its price and number.
 */
public class Order extends Report {

	private static final long serialVersionUID = 1L;

	public String price;
	public String num;

	public Order(String id) {
		super(id);
	}
}
