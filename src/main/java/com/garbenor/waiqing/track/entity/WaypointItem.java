package com.garbenor.waiqing.track.entity;

import com.amap.api.navi.model.NaviLatLng;
import com.garbenor.map.MapUtils;

/**
 * A row of the route plan: the start, a waypoint between, or the end; valid once it has a place.
 */
public class WaypointItem {

	public enum Type {
		START, WAYPOINT, END
	}

	private final Type type;
	private double latitude;
	private double longitude;
	private String name;

	public WaypointItem(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isValid() {
		return MapUtils.isLocationEffective(latitude, longitude);
	}

	/**
	 * The place as the navigation's route request takes it.
	 */
	public NaviLatLng toNaviLatLng() {
		return new NaviLatLng(latitude, longitude);
	}
}
