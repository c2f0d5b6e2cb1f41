package com.garbenor.waiqing.ui.shopinspection;

import com.garbenor.waiqing.LocationInterface;

import com.garbenor.utils.JsonImplementation;

/**
 * One store of a day's inspection plan (offline store plan), known by its pat_cli_id. status: 1
 * not done, 2 done, 3 lost; plan_type 2 is a store visited out of plan, empty for today's plan.
 */
@JsonImplementation(idJsonKey = "pat_cli_id")
public class Record extends StoreBaseItem implements LocationInterface {

	private static final long serialVersionUID = 1L;

	public String cli_id;
	public String cli_name;
	public String status;
	public String plan_type;
	public long last_lost_time;
	public String lost_remark;
	/** The store's place (gcj02) and address, for the sign's offset. */
	public double lat;
	public double lng;
	public String location;

	public Record(String id) {
		super(id);
	}

	@Override
	public double getLat() {
		return lat;
	}

	@Override
	public double getLng() {
		return lng;
	}

	@Override
	public String getLocation() {
		return location;
	}
}
