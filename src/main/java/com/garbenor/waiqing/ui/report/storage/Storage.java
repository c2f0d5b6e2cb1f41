package com.garbenor.waiqing.ui.report.storage;

import com.garbenor.waiqing.ui.report.Report;

/**
 * A storage report (fun 13): the stock of a goods at a client.
 */
public class Storage extends Report {

	private static final long serialVersionUID = 1L;

	public String mer_number;

	public Storage(String id) {
		super(id);
	}
}
