/*
 * Stand-in for the Tencent location SDK (com.tencent.map.geolocation): the served SDK (7.2.8) lacks
 * members the app calls (TencentLocationRequest.setLocMode/setGpsFirst..., getFakeProbability,
 * setUserAgreePrivacy) and its engine is native. This stand-in is the location device: it passes on
 * the fixes of android.location.LocationManager (Robolectric's ShadowLocationManager in a run),
 * in GCJ-02 (converted from the device's WGS-84) unless WGS-84 is asked for. Only the members the app calls.
 */
package com.tencent.map.geolocation;

import android.os.Bundle;

/**
 * One fix.
 */
public interface TencentLocation {

	String GPS_PROVIDER = "gps";
	String NETWORK_PROVIDER = "network";
	int ERROR_OK = 0;
	int ERROR_NETWORK = 1;
	int ERROR_UNKNOWN = 404;

	String getProvider();
	double getLatitude();
	double getLongitude();
	double getAltitude();
	float getAccuracy();
	String getName();
	String getAddress();
	String getNation();
	String getProvince();
	String getCity();
	String getDistrict();
	String getStreet();
	String getStreetNo();
	float getBearing();
	float getSpeed();
	long getTime();
	/** 0 for a fix from a real provider, 1 for a fix the device marks as mock. */
	double getFakeProbability();
	Bundle getExtra();
}
