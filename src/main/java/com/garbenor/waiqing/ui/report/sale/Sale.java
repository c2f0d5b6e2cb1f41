package com.garbenor.waiqing.ui.report.sale;

import com.garbenor.waiqing.ui.report.Report;

/**
 * A sales report (fun 14): the sales of a goods at a client.
 */
public class Sale extends Report {

	private static final long serialVersionUID = 1L;

	public String mer_number;
	public String mer_price;

	public Sale(String id) {
		super(id);
	}
}
