/*
 * Stand-in for the Tencent location SDK: see TencentLocation. Holds the request's settings.
 */
package com.tencent.map.geolocation;

public final class TencentLocationRequest {

	private long interval = 5000;
	private int requestLevel;
	private boolean allowCache = true;
	private boolean allowGps = true;
	private int locMode = 10;

	public static TencentLocationRequest create() {
		return new TencentLocationRequest();
	}

	public TencentLocationRequest setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	/**
	 * Level, cache, direction, indoor and GPS-first settings change nothing here; the SDK uses
	 * them for address detail and fix finding.
	 */
	public TencentLocationRequest setRequestLevel(int level) {
		this.requestLevel = level;
		return this;
	}

	public TencentLocationRequest setAllowCache(boolean allow) {
		this.allowCache = allow;
		return this;
	}

	public TencentLocationRequest setAllowGPS(boolean allow) {
		this.allowGps = allow;
		return this;
	}

	public boolean isAllowGPS() {
		return allowGps;
	}

	public TencentLocationRequest setAllowDirection(boolean allow) {
		return this;
	}

	public TencentLocationRequest setIndoorLocationMode(boolean indoor) {
		return this;
	}

	public TencentLocationRequest setGpsFirst(boolean gpsFirst) {
		return this;
	}

	public TencentLocationRequest setGpsFirstTimeOut(int timeOut) {
		return this;
	}

	/**
	 * 10: network and GPS, 12: GPS only.
	 */
	public TencentLocationRequest setLocMode(int mode) {
		this.locMode = mode;
		return this;
	}

	public int getLocMode() {
		return locMode;
	}
}
