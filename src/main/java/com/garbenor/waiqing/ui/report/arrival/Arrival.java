package com.garbenor.waiqing.ui.report.arrival;

import com.garbenor.waiqing.ui.report.Report;

/**
 * An arrival report (fun 16): how much of an order's goods arrived, and when.
 */
public class Arrival extends Report {

	private static final long serialVersionUID = 1L;

	public String order_id;
	public String order_number;
	public String arrival_number;
	public long arrival_time;

	public Arrival(String id) {
		super(id);
	}
}
