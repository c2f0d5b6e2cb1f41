package com.garbenor.waiqing.ui.a.plan;

import android.text.SpannableStringBuilder;

import com.garbenor.core.IDObject;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.DateFormatUtils;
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
	
	/**
	 * The H5 visit plans' schedule of the client: why a visit was missed, the visit's process, the
	 * schedule's and the orders' descriptions, the visit and its follower, sign-in and sign-out
	 * (milliseconds, 0 when not done), the plan's day (milliseconds), and whether the visit must
	 * wait (route to be visited in order, another visit still to sign out).
	 */
	public String missReason;
	public String visitProcessType;
	public String scheduleDescription;
	public String orderDescription;
	public String actualVisitId;
	public String followerUserId;
	public long arrivalSignInTime;
	public long departureSignOutTime;
	public long time;
	public boolean isRouteScheduleLimit;
	public boolean isPerUnExistLimit;
	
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

	/**
	 * "签到 HH:mm ~ 签退 HH:mm", or the sign-in alone; empty before the sign-in.
	 */
	public SpannableStringBuilder arrivalDepartureTime() {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if (arrivalSignInTime > 0) {
			ssb.append("签到 ").append(DateFormatUtils.format(arrivalSignInTime / 1000, DateFormatUtils.getHm()));
			if (departureSignOutTime > 0) {
				ssb.append(" ~ 签退 ").append(DateFormatUtils.format(departureSignOutTime / 1000, DateFormatUtils.getHm()));
			}
		}
		return ssb;
	}

}
