/*
 * Contract that each map implementation fulfils; XMap forwards every instance call to it
 * unchanged. Camera updates, icons and textures passed in must come from this same
 * implementation's creators, because GDMap casts them back to its own types.
 */
package com.garbenor.map;

import android.app.Activity;

/**
 * One map of the chosen map implementation, behind XMap.
 */
public interface MapInterface {
	public XMarker addMarker(XMarkerOptions options);
	public XCircle addCircle(XCircleOptions options);
	public XPolygon addPolygon(XPolygonOptions options);
	public XPolyline addPolyline(XPolylineOptions options);
	/**
	 * Both camera methods take an XCameraUpdate made by XCameraUpdateFactory under this same
	 * implementation.
	 */
	public void moveCamera(XCameraUpdate update);
	public void animateCamera(XCameraUpdate update);
	public XCameraPosition getCameraPosition();
	public XProjection getProjection();
	public XUISettings getUiSettings();
	public float getScalePerPixel();
	public void clear();
	public void handleZoomBug(Activity activity);
	public void setInfoWindowAdapter(XInfoWindowAdapter adapter);
	public void setOnCameraChangeListener(OnCameraChangeListener listener);
	public void setOnMapTouchListener(OnMapTouchListener listener);
	public void setOnMapClickListener(XMap.OnMapClickListener listener);
	public void setOnMarkerClickListener(XMap.OnMarkerClickListener listener);
	public void setOnMapLoadedListener(XMap.OnMapLoadedListener listener);
}
