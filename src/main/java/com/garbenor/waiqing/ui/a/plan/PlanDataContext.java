/*
 * Holds one plan client's ids and name, fixed at creation, plus a remark and a location that can
 * be changed through chainable setters.
 */
package com.garbenor.waiqing.ui.a.plan;

public class PlanDataContext {

	public final String cli_id;
	public final String cli_name;
	public final String plan_cli_id;
	
	public String remark;
	public double lat,lng;
	public String location;
	
	public PlanDataContext(String cli_id,String cli_name,String plan_cli_id){
		this.cli_id = cli_id;
		this.cli_name = cli_name;
		this.plan_cli_id = plan_cli_id;
	}
	
	public PlanDataContext setRemark(String remark){
		this.remark = remark;
		return this;
	}
	
	/**
	 * Latitude, longitude and location text are always set together.
	 */
	public PlanDataContext setLocation(double lat,double lng,String location){
		this.lat = lat;
		this.lng = lng;
		this.location = location;
		return this;
	}
}
