/*
 * Stand-in for the Tencent location SDK (com.tencent.map.geolocation): the options of a location
 * request.
 */
package com.tencent.map.geolocation;

public final class TencentLocationRequest {

	long mInterval = 10000;
	int mRequestLevel;
	boolean mAllowGPS = true;
	boolean mGpsFirst;
	int mGpsFirstTimeOut;
	int mLocMode;
	boolean mAllowCache = true;
	boolean mAllowDirection;
	boolean mIndoorLocationMode;

	private TencentLocationRequest() {
	}

	public static TencentLocationRequest create() {
		return new TencentLocationRequest();
	}

	/** Milliseconds between fixes. */
	public TencentLocationRequest setInterval(long interval) {
		mInterval = interval;
		return this;
	}

	public TencentLocationRequest setRequestLevel(int requestLevel) {
		mRequestLevel = requestLevel;
		return this;
	}

	public TencentLocationRequest setAllowGPS(boolean allowGPS) {
		mAllowGPS = allowGPS;
		return this;
	}

	public TencentLocationRequest setGpsFirst(boolean gpsFirst) {
		mGpsFirst = gpsFirst;
		return this;
	}

	public TencentLocationRequest setGpsFirstTimeOut(int timeOut) {
		mGpsFirstTimeOut = timeOut;
		return this;
	}

	public TencentLocationRequest setLocMode(int locMode) {
		mLocMode = locMode;
		return this;
	}

	/** Whether the last fix the device holds may be given at once. */
	public TencentLocationRequest setAllowCache(boolean allowCache) {
		mAllowCache = allowCache;
		return this;
	}

	public TencentLocationRequest setAllowDirection(boolean allowDirection) {
		mAllowDirection = allowDirection;
		return this;
	}

	public TencentLocationRequest setIndoorLocationMode(boolean indoorLocationMode) {
		mIndoorLocationMode = indoorLocationMode;
		return this;
	}
}
