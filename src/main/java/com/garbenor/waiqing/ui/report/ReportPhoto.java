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
	
	private boolean mIsDraft;

	public ReportPhoto(String id) {
		super(id);
	}

	/**
	 * Whether the record is a draft kept on the phone (its list marks the drafts it reads), not a
	 * record of the server.
	 */
	public boolean isDraft() {
		return mIsDraft;
	}
	
	public void setIsDraft(boolean isDraft) {
		mIsDraft = isDraft;
	}

	public boolean showBracket() {
		return true;
	}

	public String getExtInfo() {
		return "";
	}
}
