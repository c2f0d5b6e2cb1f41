/*
 * AMap-backed MapInterface. Every add method calls AMap's add and returns the result inside a GD
 * wrapper, or null when AMap returns null. Camera updates, icons and textures are unwrapped by
 * casting to the GD types made by this package's creators, so objects from another implementation
 * throw ClassCastException. Each listener setter wraps the caller's listener in an AMap listener
 * that builds new neutral objects on every callback. The inner GDCircle, GDPolygon and GDPolyline
 * forward show, hide and remove to the AMap overlay they hold.
 */
package com.garbenor.map.impl.gd;

import android.app.Activity;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.garbenor.map.MapInterface;
import com.garbenor.map.OnCameraChangeListener;
import com.garbenor.map.OnMapTouchListener;
import com.garbenor.map.XCameraPosition;
import com.garbenor.map.XCameraUpdate;
import com.garbenor.map.XCircle;
import com.garbenor.map.XCircleOptions;
import com.garbenor.map.XInfoWindowAdapter;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLatLngBounds;
import com.garbenor.map.XMap;
import com.garbenor.map.XMarker;
import com.garbenor.map.XMarkerOptions;
import com.garbenor.map.XMotionEvent;
import com.garbenor.map.XPolygon;
import com.garbenor.map.XPolygonOptions;
import com.garbenor.map.XPolyline;
import com.garbenor.map.XPolylineOptions;
import com.garbenor.map.XProjection;
import com.garbenor.map.XUISettings;
import com.garbenor.map.XVisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * AMap implementation of one map. Options and points are converted to AMap's on the way in and
 * wrapped on the way out.
 */
public class GDMap implements MapInterface{

	AMap mMap;

	public GDMap(AMap map) {
		mMap = map;
		// MapsInitializer.loadWorldVectorMap is called with the current flag every time a GDMap is
		// constructed.
		MapsInitializer.loadWorldVectorMap(XMap.isUseWorldMap());
	}

	/**
	 * There is no null check here: a null XLatLng throws NullPointerException, unlike toXLatLng,
	 * which turns null into null.
	 */
	public static LatLng toLatLng(XLatLng latlng){
		return new LatLng(latlng.latitude, latlng.longitude);
	}

	public static XLatLng toXLatLng(LatLng latlng){
		return latlng == null ? null : new XLatLng(latlng.latitude, latlng.longitude);
	}

	/**
	 * Builds a new list, so the AMap options never share the caller's list; a null list or a null
	 * element throws NullPointerException.
	 */
	private static List<LatLng> toLatLngs(List<XLatLng> list){
		List<LatLng> points = new ArrayList<LatLng>();
		for(XLatLng ll : list){
			points.add(toLatLng(ll));
		}
		return points;
	}

	@Override
	public XMarker addMarker(XMarkerOptions options) {
		// The anchor and rotation are always copied, so the XMarkerOptions defaults (0.5, 1.0, 0)
		// take effect even when they were never set.
		MarkerOptions mo = new MarkerOptions()
				.anchor(options.getAnchorU(), options.getAnchorV())
				.rotateAngle(options.getRotateAngle());
		if(options.getPosition() != null){
			mo.position(toLatLng(options.getPosition()));
		}
		if(options.getIcon() != null){
			// The cast needs an icon made by XBitmapDescriptorFactory under this implementation;
			// any other XBitmapDescriptor throws ClassCastException.
			mo.icon(((GDBitmapDescriptor)options.getIcon()).mBd);
		}
		Marker marker = mMap.addMarker(mo);
		// A null marker from AMap is returned as null instead of being wrapped.
		return marker == null ? null : new GDMarker(marker);
	}

	@Override
	public XCircle addCircle(XCircleOptions options) {
		CircleOptions co = new CircleOptions()
				.radius(options.getRadius())
				.fillColor(options.getFillColor())
				.strokeColor(options.getStrokeColor())
				.strokeWidth(options.getStrokeWidth());
		if(options.getCenter() != null){
			co.center(toLatLng(options.getCenter()));
		}
		Circle circle = mMap.addCircle(co);
		return circle == null ? null : new GDCircle(circle);
	}

	@Override
	public XPolygon addPolygon(XPolygonOptions options) {
		PolygonOptions po = new PolygonOptions()
				.addAll(toLatLngs(options.getPoints()))
				.fillColor(options.getFillColor())
				.strokeColor(options.getStrokeColor())
				.strokeWidth(options.getStrokeWidth());
		Polygon polygon = mMap.addPolygon(po);
		return polygon == null ? null : new GDPolygon(polygon);
	}

	@Override
	public XPolyline addPolyline(XPolylineOptions options) {
		// Every flag is copied, defaults included; only the custom texture is skipped when it is
		// null.
		PolylineOptions po = new PolylineOptions()
				.addAll(toLatLngs(options.getPoints()))
				.color(options.getColor())
				.width(options.getWidth())
				.geodesic(options.isGeodesic())
				.setDottedLine(options.isDottedLine())
				.setUseTexture(options.isUseTexture());
		if(options.getCustomTexture() != null){
			po.setCustomTexture(((GDBitmapDescriptor)options.getCustomTexture()).mBd);
		}
		Polyline polyline = mMap.addPolyline(po);
		return polyline == null ? null : new GDPolyline(polyline);
	}

	@Override
	public void moveCamera(XCameraUpdate update) {
		// The update must come from GDCameraUpdateCreator; any other XCameraUpdate fails the cast.
		mMap.moveCamera(((GDCameraUpdate)update).mUpdate);
	}

	@Override
	public void animateCamera(XCameraUpdate update) {
		mMap.animateCamera(((GDCameraUpdate)update).mUpdate);
	}

	@Override
	public XCameraPosition getCameraPosition() {
		return new GDCameraPosition(mMap.getCameraPosition());
	}

	@Override
	public XProjection getProjection() {
		// Fetched once here; the returned wrapper keeps using this same Projection for every
		// conversion and every visible-region query.
		final Projection projection = mMap.getProjection();
		return new XProjection() {

			@Override
			public Point toScreenLocation(XLatLng latlng) {
				return projection.toScreenLocation(toLatLng(latlng));
			}

			@Override
			public XLatLng fromScreenLocation(Point point) {
				// A null result from AMap comes back as null through toXLatLng.
				return toXLatLng(projection.fromScreenLocation(point));
			}

			@Override
			public XVisibleRegion getVisibleRegion() {
				// Uses the wrapping constructor, so no MapCreator is involved. The bounds are
				// computed once per getVisibleRegion call, and the inner XVisibleRegion returns
				// that same object each time.
				final XLatLngBounds bounds = new XLatLngBounds(
						new GDLatLngBounds(projection.getVisibleRegion().latLngBounds));
				return new XVisibleRegion() {
					@Override
					public XLatLngBounds getBounds() {
						return bounds;
					}
				};
			}
		};
	}

	@Override
	public XUISettings getUiSettings() {
		// A new GDUISettings wrapper is made on every call.
		return new GDUISettings(mMap.getUiSettings());
	}

	@Override
	public float getScalePerPixel() {
		return mMap.getScalePerPixel();
	}

	@Override
	public void clear() {
		mMap.clear();
	}

	/**
	 * With the zoom buttons hidden, zooming is left to the pinch and double-tap gestures.
	 */
	@Override
	public void handleZoomBug(Activity activity) {
		mMap.getUiSettings().setZoomGesturesEnabled(true);
	}

	@Override
	public void setInfoWindowAdapter(final XInfoWindowAdapter adapter) {
		// A null adapter clears AMap's adapter instead of wrapping null.
		if(adapter == null){
			mMap.setInfoWindowAdapter(null);
			return;
		}
		mMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				// Each callback wraps the marker in a new GDMarker, so the object passed here is
				// never the same reference that addMarker returned.
				return adapter.getInfoWindow(new GDMarker(marker));
			}

			@Override
			public View getInfoContents(Marker marker) {
				return adapter.getInfoContents(new GDMarker(marker));
			}
		});
	}

	@Override
	public void setOnCameraChangeListener(final OnCameraChangeListener listener) {
		mMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
				// A new GDCameraPosition is made for each callback.
				listener.onCameraChange(new GDCameraPosition(position));
			}

			@Override
			public void onCameraChangeFinish(CameraPosition position) {
				listener.onCameraChangeFinish(new GDCameraPosition(position));
			}
		});
	}

	@Override
	public void setOnMapTouchListener(final OnMapTouchListener listener) {
		mMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {

			@Override
			public void onTouch(MotionEvent event) {
				listener.onTouch(new XMotionEvent());
			}
		});
	}

	@Override
	public void setOnMapClickListener(final XMap.OnMapClickListener listener) {
		mMap.setOnMapClickListener(new AMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng latlng) {
				// The clicked AMap point is converted to a new XLatLng.
				listener.onMapClick(toXLatLng(latlng));
			}
		});
	}

	@Override
	public void setOnMarkerClickListener(final XMap.OnMarkerClickListener listener) {
		mMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				// The listener's boolean is returned to AMap unchanged.
				return listener.onMarkerClick(new GDMarker(marker));
			}
		});
	}

	@Override
	public void setOnMapLoadedListener(final XMap.OnMapLoadedListener listener) {
		mMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {

			@Override
			public void onMapLoaded() {
				listener.onMapLoaded();
			}
		});
	}

	/**
	 * Forwards to the AMap Circle it holds; setCenter converts through toLatLng, so a null centre
	 * throws NullPointerException.
	 */
	static class GDCircle implements XCircle{

		Circle mCircle;

		GDCircle(Circle circle){
			mCircle = circle;
		}

		public void setRadius(float radius){
			mCircle.setRadius(radius);
		}

		public void setCenter(XLatLng center){
			mCircle.setCenter(toLatLng(center));
		}

		public void setVisible(boolean visible){
			mCircle.setVisible(visible);
		}

		public boolean isVisible(){
			return mCircle.isVisible();
		}

		public void remove(){
			mCircle.remove();
		}
	}

	/**
	 * Forwards visibility and removal to the AMap Polygon it holds.
	 */
	static class GDPolygon implements XPolygon{

		Polygon mPolygon;

		GDPolygon(Polygon polygon){
			mPolygon = polygon;
		}

		public void setVisible(boolean visible){
			mPolygon.setVisible(visible);
		}

		public boolean isVisible(){
			return mPolygon.isVisible();
		}

		public void remove(){
			mPolygon.remove();
		}
	}

	/**
	 * Forwards visibility and removal to the AMap Polyline it holds.
	 */
	static class GDPolyline implements XPolyline{

		Polyline mPolyline;

		GDPolyline(Polyline polyline){
			mPolyline = polyline;
		}

		public void setVisible(boolean visible){
			mPolyline.setVisible(visible);
		}

		public boolean isVisible(){
			return mPolyline.isVisible();
		}

		public void remove(){
			mPolyline.remove();
		}
	}
}
