/*
 * Routes each location callback by the error code of the location's exception. Code 0 goes to
 * onLocationSuccess. Every other code goes to onLocationFail: codes 31 and 13 first set a flag,
 * and the remaining codes are logged after the failure handler runs. Subclasses must implement the
 * success handler and may override the failure handler and the empty request and remove hooks.
 */
package com.garbenor.waiqing.locate;

import com.garbenor.core.FileLogger;
import com.garbenor.map.XLocation;

public abstract class BaseLocationProcessor implements LocateService.XBLocationProcessor{
	
	/**
	 * Set to true on code 13 and never cleared in this class.
	 */
	protected boolean mIsNoWIFIAndAP;
	/**
	 * Set to true on code 31 and never cleared in this class.
	 */
	protected boolean mIsPermissionDeny;
	
	@Override
	public void onRequestLocationUpdates() {
		
	}

	@Override
	public void onRemoveLocationUpdates() {
		
	}
	
	@Override
	public void onLocationChanged(XLocation xLocation){
		if(xLocation.getException().getErrorCode() == 0){
			onLocationSuccess(xLocation);
		}else if(xLocation.getException().getErrorCode() == 31){
			mIsPermissionDeny = true;
			onLocationFail(xLocation);
		}else if(xLocation.getException().getErrorCode() == 13){
			mIsNoWIFIAndAP = true;
			onLocationFail(xLocation);
		}else{
			onLocationFail(xLocation);
			FileLogger.getInstance("locate").log("location e:"+xLocation.getException().getErrorCode());
		}
	}

	protected void onLocationFail(XLocation xLocation){
		
	}
	protected abstract void onLocationSuccess(XLocation xLocation);
}
