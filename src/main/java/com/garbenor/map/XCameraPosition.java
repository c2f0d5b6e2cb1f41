/*
 * Read-only camera state: the zoom level and the map point at the centre.
 */
package com.garbenor.map;

public interface XCameraPosition {
	public float getZoom();
	public XLatLng getTarget();
}
