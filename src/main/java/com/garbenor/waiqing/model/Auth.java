package com.garbenor.waiqing.model;

import org.json.JSONObject;

/**
 * The user's rights in a function (HTTP_GetAuth): whose data he may see (the view type, see
 * ViewTypeUtils) and whether he works by plans, with the plan type he may make.
 */
public class Auth {

	public int mViewType;

	public boolean mUsePlan;

	public int mPlanType;

	public Auth(JSONObject jo) {
		mViewType = jo.optInt("view_type");
		mUsePlan = jo.optInt("use_plan") == 1 || jo.optBoolean("use_plan");
		mPlanType = jo.optInt("plan_type");
	}

	public int getViewType() {
		return mViewType;
	}
}
