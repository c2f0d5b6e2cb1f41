package com.garbenor.map;

/**
 * An icon image for markers and line textures, made by XBitmapDescriptorFactory.
 */
public interface XBitmapDescriptor {
	public int getWidth();
	public int getHeight();
}
