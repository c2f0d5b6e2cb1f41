/*
 * Contract for a marker placed on the map. It covers position, icon, anchor, title and snippet,
 * its info window, and flags for clicking, dragging, flat drawing and rotation. setObject and
 * getObject attach any caller value to the marker.
 */
package com.garbenor.map;

import java.util.List;

public interface XMarker extends XMapItem{

	public XLatLng getPosition();
	public void setToTop();
	public void setPosition(XLatLng latlng);
	public void setObject(Object object);
	public Object getObject();
	public void hideInfoWindow();
	public void showInfoWindow();
	public void destroy();
	public void setAnchor(float u , float v);
	public List<XBitmapDescriptor> getIcons();
	public void setTitle(String title);
	public void setSnippet(String title);
	public void setIcon(XBitmapDescriptor descriptor);
	public void setClickable(boolean clickable);
	public void setPerspective(boolean enable);
	public void setRotateAngle(int angle);
	public void setFlat(boolean flat);
	public void setDraggable(boolean draggable);
	
}
