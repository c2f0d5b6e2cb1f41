/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi): a point in Baidu's bd09ll coordinates.
 */
package com.baidu.mapapi.model;

public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
