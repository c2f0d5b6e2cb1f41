/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi): a reverse geocode request.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {

	LatLng mLocation;
	int mNewVersion;
	int mRadius = 1000;

	public ReverseGeoCodeOption location(LatLng location) {
		mLocation = location;
		return this;
	}

	public ReverseGeoCodeOption newVersion(int newVersion) {
		mNewVersion = newVersion;
		return this;
	}

	/** The search radius around the point, in metres. */
	public ReverseGeoCodeOption radius(int radius) {
		mRadius = radius;
		return this;
	}
}
