/*
 * Trip summary read from server JSON: the id comes from the id field and the public fields are
 * filled by JsonParseUtils.
 */
package com.garbenor.waiqing.track;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonParseUtils;

import org.json.JSONObject;

public class Track extends IDObject{

	public String subject_name;
	public String user_name;
	public String start_address;
	public String end_address;
	public long start_time;
	public long end_time;
	public int sign_count;

	public float total_money;

	public float subsidy_money;

	public float fix_cost;

	public String fix_cost_reason;
	
	public int status;
	
	public float total_distance;
	
	public Track(JSONObject json){
		super(json.optString("id"));
		JsonParseUtils.parse(json, this);
	}
	
	/**
	 * A trip counts as closed once its end time is positive.
	 */
	public boolean isClose(){
		return end_time > 0;
	}
}
