package com.garbenor.waiqing.ui.approval.abnormal;

import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.ui.approval.ApplyItem;

import java.util.List;

/**
 * An attendance-abnormal request: the punch it corrects (presence_id and the punch's texts), the
 * corrected time (milliseconds) and place, and which of the two the company asks for
 * (show_field_type).
 */
public class Abnormal extends ApplyItem {

	private static final long serialVersionUID = 1L;

	public String presence_id;
	public String presence_status_text;
	public String presence_attendance;
	public String presence_type_text;
	public String presence_date_text;
	public String presence_time_text;
	public String presence_location;
	public String correct_time;
	public String correct_location;
	@JsonAnnotation(listItem = String.class)
	public List<String> show_field_type;

	public Abnormal(String id) {
		super(id);
	}
}
