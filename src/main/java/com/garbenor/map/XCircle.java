/*
 * A drawn circle whose radius and centre can still be changed after it is added.
 */
package com.garbenor.map;

public interface XCircle extends XMapItem {
	public void setRadius(float radius);
	public void setCenter(XLatLng center);
}
