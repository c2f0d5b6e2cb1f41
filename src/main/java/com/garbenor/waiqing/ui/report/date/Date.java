package com.garbenor.waiqing.ui.report.date;

import com.garbenor.waiqing.ui.report.Report;

/**
 * A production date report (fun 17): a goods row with its dates and quantities.
 */
public class Date extends Report {

	private static final long serialVersionUID = 1L;

	public String mer_number;
	public String deadline;

	public Date(String id) {
		super(id);
	}
}
