package com.garbenor.waiqing.track.entity;

import com.garbenor.map.XLatLng;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.waiqing.activity.fun.BaseItem;

import java.util.ArrayList;

/**
 * A stop of a trip (an item of the detail's "sign_record_list"): data_type 1 is a shop
 * inspection, 2 a client visit, 3 a remark with its photos.
 */
public class ByWayDTO extends BaseItem {

	private static final long serialVersionUID = 1L;

	public int data_type;
	public int data_id;
	public long time;			//秒
	public String address;
	public double lat;
	public double lng;
	public String name;
	public String remark_id;
	public String remark_name;
	public String remark_supplement;
	@JsonAnnotation(listItem = String.class)
	public ArrayList<String> pics;

	//巡店
	public int pat_cli_id;
	public long patrol_time;
	public String cli_id;
	public int patrol_uid;
	public String patrol_setting_id;

	public ByWayDTO(String id) {
		super(id);
	}

	public XLatLng toLatLng() {
		return new XLatLng(lat, lng);
	}

	public String getDatatypeStr() {
		if (data_type == 1) {
			return "巡店";
		} else if (data_type == 2) {
			return "拜访";
		} else if (data_type == 3) {
			return "备注";
		}
		return "";
	}

	/**
	 * The remark's kind for a remark, else the name of the client or shop.
	 */
	public String getDescribeStr() {
		return data_type == 3 ? remark_name : name;
	}
}
