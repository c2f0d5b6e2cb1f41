/*
 * Stand-in for the Baidu location SDK (com.baidu.location), a location device service: the
 * options of a location request.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	String mCoorType = "gcj02";
	boolean mOpenGps;
	LocationMode mLocationMode = LocationMode.Hight_Accuracy;
	int mScanSpan;
	boolean mIsNeedAddress;
	boolean mIsNeedLocationDescribe;
	boolean mIsNeedAltitude;
	int mWifiCacheTimeOut;

	/** "gcj02", "bd09ll" or "wgs84". */
	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setOpenGps(boolean open) {
		mOpenGps = open;
	}

	public void setOpenGnss(boolean open) {
		mOpenGps = open;
	}

	public void setLocationMode(LocationMode mode) {
		mLocationMode = mode;
	}

	/** Below 1000 ms a single fix is given; else a fix every scanSpan ms. */
	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean need) {
		mIsNeedAddress = need;
	}

	public void setIsNeedLocationDescribe(boolean need) {
		mIsNeedLocationDescribe = need;
	}

	public void setIsNeedAltitude(boolean need) {
		mIsNeedAltitude = need;
	}

	public void setWifiCacheTimeOut(int timeOut) {
		mWifiCacheTimeOut = timeOut;
	}
}
