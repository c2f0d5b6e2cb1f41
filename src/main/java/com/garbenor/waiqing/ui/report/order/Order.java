package com.garbenor.waiqing.ui.report.order;

import com.garbenor.waiqing.ui.report.Report;

/**
 * One goods row of an order (fun 12): its number (amount), single price (sin_price) and the row's
 * price.
 */
public class Order extends Report {

	private static final long serialVersionUID = 1L;

	public String price;
	public String num;
	public float amount;
	public String sin_price;

	public Order(String id) {
		super(id);
	}
}
