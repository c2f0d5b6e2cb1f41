package com.garbenor.waiqing;

import com.amap.api.maps.model.LatLng;

import java.io.Serializable;

/**
 * A point (latitude, longitude) that can travel in intents, with its address when known, and a
 * second point (e.g. the client's own place next to where the visit was made).
 */
public class SerializableLatLng implements Serializable, LocationInterface{
	private static final long serialVersionUID = 1L;

	public double lat;
	public double lng;
	public String location;
	public double lat2;
	public double lng2;

	public SerializableLatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public SerializableLatLng(double lat, double lng, String location) {
		this(lat, lng);
		this.location = location;
	}

	public double getLat(){
		return lat;
	}

	public double getLng(){
		return lng;
	}

	public String getLocation(){
		return location;
	}

	public LatLng toLatLng(){
		return new LatLng(lat, lng);
	}

	public SerializableLatLng setLocation2(double lat2, double lng2){
		this.lat2 = lat2;
		this.lng2 = lng2;
		return this;
	}
}
