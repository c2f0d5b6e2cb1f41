package com.garbenor.map;

import android.graphics.Point;

/**
 * Converts between map points and screen pixels.
 */
public interface XProjection {
	public Point toScreenLocation(XLatLng latlng);
	public XLatLng fromScreenLocation(Point point);
	public XVisibleRegion getVisibleRegion();
}
