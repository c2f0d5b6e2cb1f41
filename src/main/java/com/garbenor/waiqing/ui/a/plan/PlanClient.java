package com.garbenor.waiqing.ui.a.plan;

import com.garbenor.core.IDObject;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

/**
 * Visit-plan client. The plan type is always PlanType_Plan and the work name is always the visit
 * string.
 */
public class PlanClient extends IDObject implements PlanClientProtocol{

	private static final long serialVersionUID = 1L;
	
	public String cli_id;
	public double lat;
	public double lng;
	public int status;
	public long alert_time;
	public String name;
	public String location;
	public String remark;
	
	/**
	 * Returned as-is by isNearby(). It is not derived from lat and lng here.
	 */
	public boolean is_near;
	
	public boolean is_important;
	
	public String visit_id;
	
	public PlanClient(String objectId) {
		super(objectId);
	}

	@Override
	public String getClientId() {
		return cli_id;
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
	public int getStatus() {
		return status;
	}

	@Override
	public String getClientName() {
		return name;
	}

	@Override
	public String getLocation() {
		return location;
	}
	
	@Override
	public String getWorkName() {
		return WUtils.getString(R.string.visit);
	}
	
	@Override
	public boolean isNearby() {
		return is_near;
	}
	
	@Override
	public int getPlanType() {
		return PlanType_Plan;
	}

}
