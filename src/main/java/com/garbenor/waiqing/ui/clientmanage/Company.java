/*
 * Holds one client company, filled from JSON through its annotated fields and exposed as a map
 * point through lat and lng. Extra attributes live in a Propertys object that getPropertys creates
 * on first use, so callers never receive null from it.
 */
package com.garbenor.waiqing.ui.clientmanage;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.a.plan.client.BaseMapViewPlugin;

public class Company extends IDObject implements BaseMapViewPlugin.SimpleMapElement{
	
	private static final long serialVersionUID = 1L;
	
	public Company(String id) {
		super(id);
	}
	
	@JsonAnnotation(jsonKey="company,name")
	public String company;
	public String cli_code;
	public String contact_name;
	public String contact_phone;
	public boolean is_important;
	public String location;
	public int status = 1;
	public String is_lead;
	public int distance;
	public double lat;
	public double lng;
	public int limitExceeded = 0;
	String follow_name;
	String view_range;
	String is_enter;
	public String contact_position;
	public String cli_level_id;
	
	@JsonAnnotation(buildItem=true,listItem=Propertys.class)
	private Propertys propertys;
	public Propertys getPropertys(){
		if(propertys == null){
			propertys = new Propertys();
		}
		return propertys;
	}

	@Override
	public double getLat() {
		return lat;
	}

	@Override
	public double getlng() {
		return lng;
	}

	/**
	 * The display name is the company field, which stays null if no JSON value filled it.
	 */
	public String getName() {
		return company;
	}
}
