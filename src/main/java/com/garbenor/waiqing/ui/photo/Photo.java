package com.garbenor.waiqing.ui.photo;

import com.garbenor.waiqing.ui.report.ReportPhoto;

/**
 * A photo report (fun 18): pictures of a type (photo_type_name) at a client.
 */
public class Photo extends ReportPhoto {

	private static final long serialVersionUID = 1L;

	public String photo_type_id;
	public String photo_type_name;
	public String cli_name;

	public Photo(String id) {
		super(id);
	}
}
