/*
 * Stand-in for the Tencent location SDK (com.tencent.map.geolocation), a location device service
 * whose native side cannot run here (the served 7.2.x holds an older API than the code calls): one
 * fix. Address parts come from Tencent's servers and are null here.
 */
package com.tencent.map.geolocation;

import android.os.Bundle;

public interface TencentLocation {

	int ERROR_OK = 0;

	double getLatitude();

	double getLongitude();

	float getAccuracy();

	String getProvider();

	float getBearing();

	long getTime();

	float getSpeed();

	double getAltitude();

	Bundle getExtra();

	String getAddress();

	String getName();

	String getNation();

	String getProvince();

	String getCity();

	String getDistrict();

	String getStreet();

	String getStreetNo();

	/** How likely the fix is mocked, 0 to 1. */
	float getFakeProbability();
}
