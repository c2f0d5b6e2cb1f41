/*
 * Common view of a plan's client visit: its ids, position, status, display names and plan type.
 */
package com.garbenor.waiqing.ui.a.plan;

public interface PlanClientProtocol {
	public String getClientId();
	
	public double getLat();
	public double getLng();
	
	public int getStatus();
	public String getClientName();
	public String getLocation();
	
	public String getWorkName();
	public boolean isNearby();
	public int getPlanType();
	
	/**
	 * Values returned by getStatus; PlanUtils.isSortRight looks for Status_NoFinish.
	 */
	public int Status_NoFinish = 1;
	public int Status_Finish = 2;
	public int Status_Delete = 3;
	
	public int PlanType_Plan = 1;
	public int PlanType_PlanOut = 2;
	
}
