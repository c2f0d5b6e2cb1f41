/*
 * Static entry point for camera moves that delegates each call to the registered MapCreator's
 * camera update creator. The updates it returns work only with maps of that same implementation,
 * because GDMap casts them back.
 */
package com.garbenor.map;

public class XCameraUpdateFactory {

	private static XCameraUpdateCreator creator(){
		return XMap.getMapCreator().createCameraUpdateCreator();
	}

	public static XCameraUpdate newLatLngZoom(XLatLng latlng, float zoom){
		return creator().newLatLngZoom(latlng, zoom);
	}

	public static XCameraUpdate changeLatLng(XLatLng latlng){
		return creator().changeLatLng(latlng);
	}

	public static XCameraUpdate newLatLngBounds(XLatLngBounds bounds, int padding){
		return creator().newLatLngBounds(bounds, padding);
	}

	public static XCameraUpdate zoomIn(){
		return creator().zoomIn();
	}

	public static XCameraUpdate zoomOut(){
		return creator().zoomOut();
	}
}
