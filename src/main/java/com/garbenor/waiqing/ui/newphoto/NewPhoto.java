/*
 * Photo record list item, adding photo type id and name, client name and user name fields.
 */
package com.garbenor.waiqing.ui.newphoto;

import com.garbenor.waiqing.ui.report.ReportPhoto;

public class NewPhoto extends ReportPhoto{
	
	private static final long serialVersionUID = 1L;
	
	public String photo_type_id;
	public String photo_type_name;
	public String cli_name;
	public String user_name;

	public NewPhoto(String id) {
		super(id);
	}
}
