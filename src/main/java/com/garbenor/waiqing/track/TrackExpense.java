/*
 * Holds one expense record with user, distance, cost, creation time and status as public fields,
 * on an ApplyItem.
 */
package com.garbenor.waiqing.track;

import com.garbenor.waiqing.ui.approval.ApplyItem;

public class TrackExpense extends ApplyItem{

	public TrackExpense(String id) {
		// Only the id is set here; callers assign the other fields afterwards.
		super(id);
	}
	
	public int uid;
	public float total_distance;
	public float cost;
	public String user_name;
	public String avatar;
	public long time_create;
	public String status;
	
}
