package com.garbenor.waiqing.ui.report;

import com.garbenor.utils.JsonAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * A report made of pictures with a remark (photo, display, competitor, summary...). Its list row
 * shows the extra information (getExtInfo), in brackets unless showBracket says otherwise.
 */
public class ReportPhoto extends Report {

	private static final long serialVersionUID = 1L;

	@JsonAnnotation(listItem = String.class)
	public List<String> pics = new ArrayList<String>();
	
	public ReportPhoto(String id) {
		super(id);
	}

	public boolean showBracket() {
		return true;
	}

	public String getExtInfo() {
		return "";
	}
}
