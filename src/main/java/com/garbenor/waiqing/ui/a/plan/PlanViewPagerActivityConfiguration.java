/*
 * Holds the activity class and tab text a plan view-pager screen uses, plus an auth flag fixed at
 * construction; the setters return this for chaining.
 */
package com.garbenor.waiqing.ui.a.plan;

public class PlanViewPagerActivityConfiguration {

	public Class<?> mPlanActivityClass;
	public String mPlanActivityTabText;
	/**
	 * Package-private, so it can be read only by classes in this package.
	 */
	boolean mIsGetAllAuth;
	public PlanViewPagerActivityConfiguration(boolean isGetAllAuth){
		mIsGetAllAuth = isGetAllAuth;
	}
	
	public PlanViewPagerActivityConfiguration setPlanActivityClass(Class<?> clazz){
		mPlanActivityClass = clazz;
		return this;
	}
	
	public PlanViewPagerActivityConfiguration setPlanActivityTabText(String text){
		mPlanActivityTabText = text;
		return this;
	}
	
	
}
