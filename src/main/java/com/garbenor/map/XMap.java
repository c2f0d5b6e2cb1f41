/*
 * Facade over the selected map implementation. Static state holds the MapCreator and the
 * LocateCreator; these are loaded on demand by initialising the class named in MAP_CREATOR_CLASS.
 * Each instance wraps one MapInterface made from a support fragment and forwards every map call to
 * it. A creator must be available before any XMap is built, any factory call is made or any
 * XLatLngBounds is built from points, because all of these go through getMapCreator.
 */
package com.garbenor.map;

import android.app.Activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * A map, whichever implementation draws it. The implementation registers its creators when its
 * MapCreator class is loaded (see the class named by MAP_CREATOR_CLASS).
 */
public class XMap {

	public static enum CoorType{
		GCJ02,
		BD
	}

	/**
	 * The coordinate system of the fixes handed out: AMap and Tencent give GCJ-02.
	 */
	public static CoorType locationCoorType = CoorType.GCJ02;

	/**
	 * This class is initialised by loadCreators only while no MapCreator is set; if setMapCreator
	 * was called first, it is never loaded here.
	 */
	private static final String MAP_CREATOR_CLASS = "com.garbenor.map.impl.gd.GDMapCreator";

	private static MapCreator mapCreator;
	private static LocateCreator locateCreator;
	private static boolean useWorldMap;

	public static interface OnMapClickListener{
		public void onMapClick(XLatLng latlng);
	}

	public static interface OnMarkerClickListener{
		public boolean onMarkerClick(XMarker marker);
	}

	public static interface OnMapLoadedListener{
		public void onMapLoaded();
	}

	/**
	 * A later call replaces the creator for every factory call made afterwards, but XMap objects
	 * already built keep their own MapInterface.
	 */
	public static void setMapCreator(MapCreator creator){
		mapCreator = creator;
	}

	public static void setLocateCreator(LocateCreator creator){
		locateCreator = creator;
	}

	public static MapCreator getMapCreator(){
		loadCreators();
		return mapCreator;
	}

	public static LocateCreator getLocateCreator(){
		loadCreators();
		return locateCreator;
	}

	/**
	 * Only mapCreator is tested here. If it was set by hand while locateCreator was not,
	 * getLocateCreator returns null without loading the class. If the class is missing, the stack
	 * trace is printed and both getters return whatever was set, which is null by default.
	 */
	private static void loadCreators(){
		if(mapCreator == null){
			try {
				Class.forName(MAP_CREATOR_CLASS);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps made after this call show the world map outside China too.
	 */
	public static void setUseWorldMap(boolean use){
		useWorldMap = use;
	}

	public static boolean isUseWorldMap(){
		return useWorldMap;
	}

	private MapInterface mMap;

	/**
	 * Wraps the map of the fragment with the given id in the activity's layout.
	 */
	public XMap(FragmentActivity activity, int fragmentId){
		// findFragmentById returns null when the activity holds no fragment with that id, and that
		// null is passed on to createMap.
		this(activity.getSupportFragmentManager().findFragmentById(fragmentId));
	}

	public XMap(Fragment fragment){
		mMap = getMapCreator().createMap(fragment);
	}

	public XMarker addMarker(XMarkerOptions options){
		return mMap.addMarker(options);
	}

	public XCircle addCircle(XCircleOptions options){
		return mMap.addCircle(options);
	}

	public XPolygon addPolygon(XPolygonOptions options){
		return mMap.addPolygon(options);
	}

	public XPolyline addPolyline(XPolylineOptions options){
		return mMap.addPolyline(options);
	}

	public void moveCamera(XCameraUpdate update){
		mMap.moveCamera(update);
	}

	public void animateCamera(XCameraUpdate update){
		mMap.animateCamera(update);
	}

	public XCameraPosition getCameraPosition(){
		return mMap.getCameraPosition();
	}

	public XProjection getProjection(){
		return mMap.getProjection();
	}

	public XUISettings getUiSettings(){
		return mMap.getUiSettings();
	}

	public float getScalePerPixel(){
		return mMap.getScalePerPixel();
	}

	public void clear(){
		mMap.clear();
	}

	public void handleZoomBug(Activity activity){
		mMap.handleZoomBug(activity);
	}

	public void setInfoWindowAdapter(XInfoWindowAdapter adapter){
		mMap.setInfoWindowAdapter(adapter);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener){
		mMap.setOnCameraChangeListener(listener);
	}

	public void setOnMapTouchListener(OnMapTouchListener listener){
		mMap.setOnMapTouchListener(listener);
	}

	public void setOnMapClickListener(OnMapClickListener listener){
		mMap.setOnMapClickListener(listener);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener){
		mMap.setOnMarkerClickListener(listener);
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener){
		mMap.setOnMapLoadedListener(listener);
	}
}
