/*
 * A location value that holds latitude, longitude and an address text, and can be serialized or
 * filled from JSON through the annotated field. Only getLatitude, getLongitude and getAddress
 * return stored data. Every other getter returns 0 or null, and every setter does nothing.
 */
package com.garbenor.web.map;

import android.os.Bundle;

import com.garbenor.map.MapException;
import com.garbenor.map.XLocation;
import com.garbenor.map.XRegeocodeAddress;
import com.garbenor.utils.JsonAnnotation;

import java.io.Serializable;

public class SimpleLocation implements XLocation,Serializable{

	public double lat2;
	public double lng2;
	public double lat;
	public double lng;
	/**
	 * Filled during JSON mapping using the keys given in the annotation.
	 */
	@JsonAnnotation(jsonKey="location,address")
	public String location;
	
	public SimpleLocation(){
		
	}
	
	/**
	 * Fills only lat and lng; location stays null until it is assigned directly.
	 */
	public SimpleLocation(double lat,double lng){
		this.lat = lat;
		this.lng = lng;
	}

	@Override
	public double getLatitude() {
		return lat;
	}

	@Override
	public double getLongitude() {
		return lng;
	}

	@Override
	public float getAccuracy() {
		// Always returns 0, whatever values were passed to the setters.
		return 0;
	}

	@Override
	public String getAddress() {
		return location;
	}

	@Override
	public double getAltitude() {
		return 0;
	}

	@Override
	public float getBearing() {
		return 0;
	}

	@Override
	public String getCity() {
		return null;
	}

	@Override
	public String getDistrict() {
		return null;
	}

	@Override
	public MapException getException() {
		return null;
	}

	@Override
	public Bundle getExtras() {
		return null;
	}

	@Override
	public int getGpsStatus() {
		return 0;
	}

	@Override
	public String getProvider() {
		return null;
	}

	@Override
	public String getProvince() {
		return null;
	}

	@Override
	public String getCountry() {
		return null;
	}

	@Override
	public float getSpeed() {
		return 0;
	}

	@Override
	public String getStreet() {
		return null;
	}

	@Override
	public String getStreetNum() {
		return null;
	}

	@Override
	public long getTime() {
		return 0;
	}

	@Override
	public void setAccuracy(float accuracy) {
	}

	@Override
	public void setAddress(String address) {
	}

	@Override
	public void setAddress(XRegeocodeAddress address){
		
	}

	@Override
	public void setAltitude(float altitude) {
	}

	@Override
	public void setBearing(float bearing) {
	}

	@Override
	public void setExtras(Bundle bundle) {
	}

	@Override
	public void setLatitude(double latitude) {
	}

	@Override
	public void setLongitude(double longitude) {
	}

	@Override
	public void setSpeed(float speed) {
	}

	@Override
	public void setTime(long time) {
	}

}
