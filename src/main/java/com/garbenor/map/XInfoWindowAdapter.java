/*
 * Supplies the views used for a marker's info window, either the whole window or just its
 * contents.
 */
package com.garbenor.map;

import android.view.View;

public interface XInfoWindowAdapter {

	public View getInfoWindow(XMarker marker);
	public View getInfoContents(XMarker infoWindow);
}
