package com.garbenor.waiqing.ui.report.compete;

import com.garbenor.waiqing.ui.report.ReportPhoto;

/**
 * A competitor report (fun 23): the competing brand with pictures and a remark.
 */
public class Compete extends ReportPhoto {

	private static final long serialVersionUID = 1L;

	public String brand;

	public Compete(String id) {
		super(id);
	}
}
