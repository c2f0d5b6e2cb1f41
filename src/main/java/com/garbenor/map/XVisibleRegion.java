package com.garbenor.map;

/**
 * The part of the map now on screen.
 */
public interface XVisibleRegion {
	public XLatLngBounds getBounds();
}
