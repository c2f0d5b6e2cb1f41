/*
 * One client on a patrol plan as parsed from JSON, used as a map mark by the plan screen through
 * LocationInterface and PlanClientProtocol. Per its annotations, the object id is read from
 * pat_cli_id and cli_id from id. So getId() gives the patrol client id and getClientId() the
 * store's id.
 */
package com.garbenor.waiqing.ui.shopinspection;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.JsonImplementation;
import com.garbenor.waiqing.LocationInterface;
import com.garbenor.waiqing.ui.a.plan.PlanClientProtocol;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.utils.WUtils;

@JsonImplementation(idJsonKey="pat_cli_id")
public class ShopInspectionClient extends IDObject
								implements LocationInterface,PlanClientProtocol{

	private static final long serialVersionUID = 1l;
	
	@JsonAnnotation(jsonKey = "id") public String cli_id;
	public String name;
	public long arrive_shop_time;
	public long leave_shop_time;
	public double lng,lat;
	public String location;
	public int status;
	public boolean is_near;
	/**
	 * A positive value is used as the flow id directly; zero means none is set.
	 */
	public int patrol_setting_id;
	public int pat_type;					//1拜访计划 2巡店计划
	public String order_price;				//订单的金额
	public int order_num;					//订单数量 
	/**
	 * Zero or less stops the fill screen from opening.
	 */
	public int set_count;

	public boolean is_important;			//是否重点
	public int remember_patrol_setting_id;	//最近一次使用的patrol_setting_id
	public ShopInspectionClient(String id) {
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
		return this.location;
	};

	@Override
	public String getClientId() {
		return cli_id;
	}
	
	@Override
	public int getPlanType() {
		return pat_type;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public String getClientName() {
		return name;
	}

	@Override
	public String getWorkName() {
		return WUtils.getString(R.string.store_sign);
	}
	
	@Override
	public boolean isNearby() {
		return this.is_near;
	}
	
	/**
	 * daytime is in seconds. An empty id makes the result a new, unplanned patrol.
	 */
	public PatrolParams createPatrolParams(long daytime){
		return PatrolParams.createStorePlanParams(getId(), daytime, cli_id, name);
	}

	@Override
	public boolean equals(Object o) {
		return this == o;
	}
}
