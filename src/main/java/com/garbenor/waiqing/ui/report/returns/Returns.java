package com.garbenor.waiqing.ui.report.returns;

import com.garbenor.waiqing.ui.report.Report;

/**
 * A returns report (fun 15): goods a client returns, each row with its count (mer_num) and price
 * (mer_price).
 */
public class Returns extends Report {

	private static final long serialVersionUID = 1L;

	public String mer_num;
	public String mer_price;

	public Returns(String id) {
		super(id);
	}
}
