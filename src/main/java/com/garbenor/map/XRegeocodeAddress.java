package com.garbenor.map;

/**
 * The address found for a point by reverse geocoding. Each provider reads its own result.
 */
public abstract class XRegeocodeAddress {

	protected double mLatitude;
	protected double mLongitude;

	public XRegeocodeAddress(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public abstract String getFormatAddress();
	public abstract String getCity();
	public abstract String getStreet();
	public abstract String getStreetNum();
	public abstract String getProvince();
	public abstract String getDistrict();
}
