/*
 * Common contract for a location fix, so callers need not depend on one map vendor's type.
 * XBBDLocation wraps a Baidu fix and GDLocation wraps an AMap fix. Getters read through the
 * wrapped object and setters write into it, so changes show up in the vendor object as well.
 * getProvider maps vendor location types onto Android provider names or short labels. getGpsStatus
 * turns vendor status codes into this app's numbers.
 */
package com.garbenor.map;

import android.os.Bundle;

public interface XLocation {

	public double getLongitude();
	public double getLatitude();
	public float getAccuracy();
	public String getProvider();
	public float getBearing();
	public long getTime();
	public float getSpeed();
	public double getAltitude();
	public Bundle getExtras();
	public MapException getException();
	public String getAddress();
	public String getStreet();
	public String getStreetNum();
	public String getCity();
	public String getProvince();
	public String getCountry();
	public String getDistrict();
	public int getGpsStatus();
	public void setLatitude(double latitude);
	public void setLongitude(double longtitude);
	public void setAccuracy(float accuracy);
	public void setBearing(float bearing);
	public void setTime(long time);
	public void setSpeed(float speed);
	public void setAltitude(float altitude);
	public void setExtras(Bundle extras);

	public void setAddress(XRegeocodeAddress address);
	public void setAddress(String regeocodeAddress);
}
