package com.garbenor.waiqing.ui.report.summary;

import com.garbenor.waiqing.ui.report.ReportPhoto;

/**
 * A visit summary (fun 29): text and pictures.
 */
public class Summary extends ReportPhoto {

	private static final long serialVersionUID = 1L;

	public String summary;

	public Summary(String id) {
		super(id);
	}
}
