/*
 * Adapts an AMap AMapLocation to XLocation. Most getters and setters pass straight through to the
 * wrapped object. When the app's location coordinate type is BD, the wrapping constructor converts
 * the fix from GCJ-02 to BD-09 by changing the passed AMapLocation itself. The caller's object
 * therefore changes too, and wrapping the same object twice would convert it twice. getProvider
 * and getGpsStatus turn AMap codes into this app's labels and numbers.
 */
package com.garbenor.map.impl.gd;

import android.location.LocationManager;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.garbenor.map.MapException;
import com.garbenor.map.MapUtils;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLocation;
import com.garbenor.map.XMap;
import com.garbenor.map.XRegeocodeAddress;

public class GDLocation implements XLocation {

	private AMapLocation mLocation;
	
	public GDLocation(AMapLocation location) {
		this.mLocation = location;
		if(XMap.locationCoorType == XMap.CoorType.BD){
			// Reads the original coordinates before either setter runs. Setting latitude first
			// would otherwise feed a converted latitude into the longitude.
			XLatLng latlng = MapUtils.gcj02_To_Bd09(location.getLatitude(), location.getLongitude());
			location.setLatitude(latlng.getLat());
			location.setLongitude(latlng.getLng());
		}
	}

	/**
	 * Builds a fix from bare coordinates with bearing and speed set to zero. It skips the BD
	 * conversion, so the values are taken to be in the target system already.
	 */
	public GDLocation(XLatLng xlatlng) {
		mLocation = new AMapLocation("");
		mLocation.setBearing(0);
		mLocation.setSpeed(0);
		mLocation.setLatitude(xlatlng.latitude);
		mLocation.setLongitude(xlatlng.longitude);
	}
	
	@Override
	public Bundle getExtras() {
		return mLocation.getExtras();
	}

	@Override
	public void setExtras(Bundle extras) {
		mLocation.setExtras(extras);
	}

	@Override
	public double getLatitude() {
		return mLocation.getLatitude();
	}

	@Override
	public double getLongitude() {
		return mLocation.getLongitude();
	}

	@Override
	public float getAccuracy() {
		return mLocation.getAccuracy();
	}

	@Override
	public String getProvider() {
		if(mLocation.getLocationType() == AMapLocation.LOCATION_TYPE_GPS){
			return LocationManager.GPS_PROVIDER;  
		}else if(mLocation.getLocationType() == AMapLocation.LOCATION_TYPE_WIFI){
			return LocationManager.NETWORK_PROVIDER;
		}else if(mLocation.getLocationType() == AMapLocation.LOCATION_TYPE_CELL){
			return "cell";
		}
		// GPS, Wi-Fi and cell types get named providers, and every other location type is reported
		// as "cache".
		return "cache";
	}

	@Override
	public float getBearing() {
		return mLocation.getBearing();
	}

	@Override
	public long getTime() {
		return mLocation.getTime();
	}

	@Override
	public float getSpeed() {
		return mLocation.getSpeed();
	}

	@Override
	public double getAltitude() {
		return mLocation.getAltitude();
	}

	@Override
	public void setLatitude(double latitude) {
		mLocation.setLatitude(latitude);
	}

	@Override
	public void setLongitude(double longtitude) {
		mLocation.setLongitude(longtitude);
	}

	@Override
	public void setAccuracy(float accuracy) {
		mLocation.setAccuracy( accuracy);
	}

	@Override
	public void setBearing(float bearing) {
		mLocation.setBearing(bearing);
	}

	@Override
	public void setTime(long time) {
		mLocation.setTime(time);
	}

	@Override
	public void setSpeed(float speed) {
		mLocation.setSpeed(speed);
	}

	@Override
	public void setAltitude(float altitude) {
		mLocation.setAltitude(altitude);
	}

	@Override
	public MapException getException() {
		// Builds a new exception object on every call, even when the error code shows no error.
		return new GDMapException(mLocation.getErrorCode(), mLocation.getErrorInfo()); 
	}

	@Override
	public void setAddress(XRegeocodeAddress regeocodeAddress) {
		// Copies every address part except the country, so getCountry keeps whatever AMap set
		// before.
		mLocation.setAddress(regeocodeAddress.getFormatAddress());
		
		mLocation.setCity(regeocodeAddress.getCity());
		mLocation.setDistrict(regeocodeAddress.getDistrict());
		mLocation.setStreet(regeocodeAddress.getStreet());
		mLocation.setProvince(regeocodeAddress.getProvince());
		mLocation.setNumber(regeocodeAddress.getStreetNum());
	}

	@Override
	public void setAddress(String regeocodeAddress) {
		mLocation.setAddress(regeocodeAddress);
	}
	
	@Override
	public String getAddress() {
		return mLocation.getAddress();
	}

	@Override
	public String getStreet() {
		return mLocation.getStreet();
	}

	@Override
	public String getStreetNum() {
		return mLocation.getStreetNum();
	}
	
	@Override
	public String toString() {
		// Uses AMap's own text form when a location is wrapped and falls back to Object.toString
		// otherwise.
		if(mLocation != null)
			return mLocation.toString();
		return super.toString();
	}

	@Override
	public String getCity() {
		return mLocation.getCity();
	}

	@Override
	public String getProvince() {
		return mLocation.getProvince();
	}

	@Override
	public String getCountry() {
		return mLocation.getCountry();
	}

	@Override
	public String getDistrict() {
		return mLocation.getDistrict();
	}
	
	@Override
	public int getGpsStatus() {
		// The result feeds the same 0/1/2 scale whose unknown case XBBDLocation always reports as
		// 0.
		int ret = mLocation.getGpsAccuracyStatus();
		// AMap status 0 maps to 1, 1 maps to 2, anything else to 0
		switch (ret) {
		case 0:
			return 1;
		case 1:
			return 2;
		default:
			return 0;
		}
	}
}
