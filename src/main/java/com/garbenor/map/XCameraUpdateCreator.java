package com.garbenor.map;

/**
 * The map implementation's camera move factory, behind XCameraUpdateFactory.
 */
public interface XCameraUpdateCreator {
	public XCameraUpdate newLatLngZoom(XLatLng latlng, float zoom);
	public XCameraUpdate changeLatLng(XLatLng latlng);
	public XCameraUpdate newLatLngBounds(XLatLngBounds bounds, int padding);
	public XCameraUpdate zoomIn();
	public XCameraUpdate zoomOut();
}
