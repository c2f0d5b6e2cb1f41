/*
 * AMap camera update factory: each method converts any XLatLng through GDMap.toLatLng and asks
 * AMap's CameraUpdateFactory for the update. It then wraps the result in a GDCameraUpdate for
 * GDMap to unwrap.
 */
package com.garbenor.map.impl.gd;

import com.amap.api.maps.CameraUpdateFactory;
import com.garbenor.map.XCameraUpdate;
import com.garbenor.map.XCameraUpdateCreator;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLatLngBounds;

public class GDCameraUpdateCreator implements XCameraUpdateCreator{

	@Override
	public XCameraUpdate newLatLngZoom(XLatLng latlng, float zoom) {
		// A null latlng throws NullPointerException inside GDMap.toLatLng, before AMap is reached.
		return new GDCameraUpdate(CameraUpdateFactory.newLatLngZoom(GDMap.toLatLng(latlng), zoom));
	}

	@Override
	public XCameraUpdate changeLatLng(XLatLng latlng) {
		return new GDCameraUpdate(CameraUpdateFactory.changeLatLng(GDMap.toLatLng(latlng)));
	}

	/**
	 * Bounds made by any other implementation fail the cast below with ClassCastException.
	 */
	@Override
	public XCameraUpdate newLatLngBounds(XLatLngBounds bounds, int padding) {
		// The bounds were made by GDMapCreator, so they hold AMap bounds.
		return new GDCameraUpdate(CameraUpdateFactory.newLatLngBounds(
				((GDLatLngBounds)bounds.getBounds()).mBounds, padding));
	}

	@Override
	public XCameraUpdate zoomIn() {
		return new GDCameraUpdate(CameraUpdateFactory.zoomIn());
	}

	@Override
	public XCameraUpdate zoomOut() {
		return new GDCameraUpdate(CameraUpdateFactory.zoomOut());
	}
}
