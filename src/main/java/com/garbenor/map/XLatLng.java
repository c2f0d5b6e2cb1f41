package com.garbenor.map;

/**
 * A provider-neutral latitude/longitude pair.
 */
public class XLatLng {

	public final double latitude;
	public final double longitude;

	public XLatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLat() {
		return latitude;
	}

	public double getLng() {
		return longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
