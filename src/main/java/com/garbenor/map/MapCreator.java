/*
 * Factory for one map implementation, reached through XMap.getMapCreator; XMap, the X*Factory
 * classes and XLatLngBounds call it to make that implementation's objects.
 */
package com.garbenor.map;

import android.support.v4.app.Fragment;

import java.util.List;

/**
 * Makes the map objects of the chosen map implementation.
 */
public interface MapCreator {
	public int getFragmentLayoutId();
	public int getFragmentLayoutMapId();
	public String getFragmentClass();
	public MapInterface createMap(Fragment fragment);
	public XBitmapDescriptorCreator createBitmapDescriptorCreator();
	public XCameraUpdateCreator createCameraUpdateCreator();
	/**
	 * XLatLngBounds passes its point list here; both overloads return the implementation's own
	 * bounds object, which XLatLngBounds then wraps.
	 */
	public XLatLngBoundsInterface createXLatLngBounds(List<XLatLng> list);
	public XLatLngBoundsInterface createXLatLngBounds(XLatLng southwest, XLatLng northeast);
	public void setOfflineDataPath(String sdcardDir);
}
