package com.garbenor.map;

/**
 * The map implementation's bounds object, made by MapCreator.createXLatLngBounds.
 */
public interface XLatLngBoundsInterface {
	public XLatLng getNortheast();
	public XLatLng getSouthwest();
}
