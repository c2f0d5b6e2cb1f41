/*
 * Toggles the map's zoom buttons, compass and gestures.
 */
package com.garbenor.map;

public interface XUISettings {
	public void setZoomControlsEnabled(boolean enable);
	public void setCompassEnabled(boolean enable);
	public void setTiltGesturesEnabled(boolean enable);
	public void setRotateGesturesEnabled(boolean enable);
	public void setAllGesturesEnabled(boolean enable);
}
