/*
 * Wraps a Tencent SDK location as an XLocation and lets setters overlay single values on top of
 * it. Each numeric getter returns the overlaid value once its setter has run, and otherwise reads
 * the wrapped location. Address parts come from an attached reverse-geocode result when one is
 * set, and from the SDK location otherwise. The error code and description given at construction
 * are turned into a TXMapException on request.
 */
package com.garbenor.map.impl.tencent;

import android.os.Bundle;

import com.tencent.map.geolocation.TencentLocation;
import com.garbenor.map.MapException;
import com.garbenor.map.XLocation;
import com.garbenor.map.XRegeocodeAddress;

public class TXLocation implements XLocation{

	/**
	 * Overlay fields stay null until their setter runs, and null means the value is read from
	 * mLocation instead.
	 */
	private Bundle extras;
	private Double lat;
	private Double lng;
	private Float acc;
	private Float bearing;
	private Long time;
	private Float speed;
	private Float altitude;
	private XRegeocodeAddress regeocodeAddress;
	private String address;
	private int errorCode;
	private String errorInfo;
	
	/**
	 * Every getter without an overlay dereferences this wrapped SDK location, so it must be
	 * non-null whenever such a getter is called.
	 */
	private TencentLocation mLocation;
	
	public TXLocation(TencentLocation loc,int errorCode,String desc) {
		this.mLocation = loc;
		this.errorCode = errorCode;
		this.errorInfo = desc;
	}

	@Override
	public Bundle getExtras() {
		
		return extras != null ? extras : mLocation.getExtra();
	}

	@Override
	public void setExtras(Bundle bundle) {
		extras = bundle;
	}

	@Override
	public double getLatitude() {
		return lat != null ? lat : mLocation.getLatitude();
	}

	@Override
	public double getLongitude() {
		return lng != null ? lng : mLocation.getLongitude();
	}

	@Override
	public float getAccuracy() {
		return acc != null ? acc : mLocation.getAccuracy();
	}

	@Override
	public String getProvider() {
		return mLocation.getProvider();
	}

	@Override
	public float getBearing() {
		return bearing != null ? bearing : mLocation.getBearing();
	}

	@Override
	public long getTime() {
		return time != null ? time : mLocation.getTime();
	}

	@Override
	public float getSpeed() {
		
		return speed != null ? speed : mLocation.getSpeed();
	}

	@Override
	public double getAltitude() {
		
		return altitude != null ? altitude.floatValue() : mLocation.getAltitude();
	}

	@Override
	public void setLatitude(double lat) {
		this.lat = Double.valueOf(lat);
	}

	@Override
	public void setLongitude(double lng) {
		this.lng = Double.valueOf(lng);
	}

	@Override
	public void setAccuracy(float accuracy) {
		this.acc = Float.valueOf(accuracy);
	}

	@Override
	public void setBearing(float bearing) {
		this.bearing = Float.valueOf(bearing);
	}

	@Override
	public void setTime(long time) {
		this.time = Long.valueOf(time);
	}

	@Override
	public void setSpeed(float speed) {
		this.speed = Float.valueOf(speed);
	}

	@Override
	public void setAltitude(float altitude) {
		this.altitude = Float.valueOf(altitude);
	}

	@Override
	public void setAddress(XRegeocodeAddress ra) {
		this.regeocodeAddress = ra;
	}

	@Override
	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String getAddress() {
		// The order of precedence is an explicit address string, then the attached reverse-geocode
		// formatted address, then the SDK address with the place name appended when present, and
		// null if none exist. For example, SDK address "A Road" with name "Park" gives "A
		// RoadPark", because no separator is inserted.
		if(address != null){
			return address;
		}else if(regeocodeAddress != null){
			return regeocodeAddress.getFormatAddress();
		}else if(mLocation.getAddress() != null){
			return mLocation.getAddress()+(mLocation.getName() != null ? mLocation.getName() : "");
		}
		return null;
	}

	@Override
	public String getStreet() {
		// When a reverse-geocode result is attached, it replaces the SDK values for street, street
		// number, province, city and district, even if its fields are empty.
		if(regeocodeAddress != null){
			return regeocodeAddress.getStreet();
		}else {
			return mLocation.getStreet();
		}
	}

	@Override
	public String getStreetNum() {
		if(regeocodeAddress != null){
			return regeocodeAddress.getStreetNum();
		}else {
			return mLocation.getStreetNo();
		}
	}

	@Override
	public String getProvince() {
		if(regeocodeAddress != null){
			return regeocodeAddress.getProvince();
		}else {
			return mLocation.getProvince();
		}
	}

	@Override
	public String getCountry() {
		// Country has no reverse-geocode override and always comes from the SDK location.
		return mLocation.getNation();
	}

	@Override
	public String getCity() {
		if(regeocodeAddress != null){
			return regeocodeAddress.getCity();
		}else {
			return mLocation.getCity();
		}
	}

	@Override
	public String getDistrict() {
		if(regeocodeAddress != null){
			return regeocodeAddress.getDistrict();
		}else {
			return mLocation.getDistrict();
		}
	}

	@Override
	public int getGpsStatus() {
		return 0;
	}

	@Override
	public MapException getException() {
		
		// A new exception is built on each call, carrying the collapsed code and the construction
		// description. A successful location still yields one, with code 0.
		return new TXMapException(translateErrorCode(), errorInfo);
	}
	
	/**
	 * Maps the Tencent error code to 0 for success and 1 for any failure.
	 */
	private int translateErrorCode(){
		return errorCode == 0 ? 0 : 1;
	}

}
