/*
 * Builds a colleague's locate reply from its JSON object; any field that is missing takes
 * org.json's default for its opt call.
 */
package com.garbenor.waiqing.locate;

import org.json.JSONObject;

/**
 * A colleague's answer to a locate request (IM "locatereply").
 */
public class LocateReply {

	public String uid;
	public double lat;
	public double lng;
	public float acc;
	public String location;
	public String location_type;
	public long time;

	public LocateReply(JSONObject jo){
		uid = jo.optString("uid");
		lat = jo.optDouble("lat");
		lng = jo.optDouble("lng");
		// A missing accuracy becomes 0, while a missing lat or lng becomes NaN, a missing time 0
		// and missing strings empty.
		acc = (float)jo.optDouble("acc", 0);
		location = jo.optString("location");
		location_type = jo.optString("location_type");
		time = jo.optLong("time");
	}

	public String getId(){
		return uid;
	}
}
