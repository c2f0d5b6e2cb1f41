package com.garbenor.map;

/**
 * Makes the location objects of the chosen map implementation.
 */
public interface LocateCreator {
	public XLocationManager createXLocationManager();
	public LocationManagerInterface createLocationManagerInterface();
	public XLocation createLocation(String provider);
}
