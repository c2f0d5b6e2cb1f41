/*
 * Adapts an AMap Marker to the XMarker interface by forwarding each call to the wrapped marker.
 * Positions are converted through GDMap, and icons are wrapped in or unwrapped from
 * GDBitmapDescriptor.
 */
package com.garbenor.map.impl.gd;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.Marker;
import com.garbenor.map.XBitmapDescriptor;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XMarker;

import java.util.ArrayList;
import java.util.List;

public class GDMarker implements XMarker{
	
	Marker mMarker;
	
	public GDMarker(Marker marker){
		mMarker = marker;
	}

	@Override
	public void setPosition(XLatLng xLatLng) {
		mMarker.setPosition(GDMap.toLatLng(xLatLng));
	}

	@Override
	public void setAnchor(float anchorU, float anchorV) {
		mMarker.setAnchor(anchorU, anchorV);
	}

	@Override
	public void setIcon(XBitmapDescriptor bitmapDescriptor) {
		// The descriptor must be a GDBitmapDescriptor; any other XBitmapDescriptor throws
		// ClassCastException.
		mMarker.setIcon(((GDBitmapDescriptor)bitmapDescriptor).mBd);
	}

	@Override
	public void setTitle(String title) {
		mMarker.setTitle(title);
	}

	@Override
	public void setSnippet(String snippet) {
		mMarker.setSnippet(snippet);
	}

	@Override
	public void setDraggable(boolean draggable) {
		mMarker.setDraggable(draggable);
	}

	@Override
	public void setVisible(boolean visible) {
		mMarker.setVisible(visible);
	}

	@Override
	public void setPerspective(boolean perspective) {
		mMarker.setPerspective(perspective);
	}

	@Override
	public void setRotateAngle(int angle) {
		mMarker.setRotateAngle(angle);
	}

	@Override
	public void setFlat(boolean flat) {
		mMarker.setFlat(flat);
	}

	@Override
	public void setToTop() {
		mMarker.setToTop();
	}

	@Override
	public void remove() {
		mMarker.remove();
	}

	@Override
	public void destroy() {
		mMarker.destroy();
	}

	@Override
	public void setObject(Object object) {
		mMarker.setObject(object);
	}

	@Override
	public XLatLng getPosition() {
		return GDMap.toXLatLng(mMarker.getPosition());
	}

	@Override
	public List<XBitmapDescriptor> getIcons() {
		// Each call builds a new list and new wrapper objects around the marker's current icons.
		List<XBitmapDescriptor> list = new ArrayList<XBitmapDescriptor>();
		for(BitmapDescriptor bitmapDescriptor : mMarker.getIcons()){
			list.add(new GDBitmapDescriptor(bitmapDescriptor));
		}
		return list;
	}

	@Override
	public Object getObject() {
		return mMarker.getObject();
	}

	@Override
	public boolean isVisible() {
		return mMarker.isVisible();
	}

	@Override
	public void showInfoWindow() {
		mMarker.showInfoWindow();
	}

	@Override
	public void setClickable(boolean clickable) {
		mMarker.setClickable(clickable);
	}

	@Override
	public void hideInfoWindow() {
		mMarker.hideInfoWindow();
	}
	
}
