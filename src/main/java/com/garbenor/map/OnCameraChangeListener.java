/*
 * Receives the camera position while it moves and again when it stops.
 */
package com.garbenor.map;

public interface OnCameraChangeListener {
	public void onCameraChange(XCameraPosition position);
	public void onCameraChangeFinish(XCameraPosition position);
}
