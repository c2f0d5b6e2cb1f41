/*
 * Holds an AMap CameraUpdate, which GDMap unwraps in moveCamera and animateCamera.
 */
package com.garbenor.map.impl.gd;

import com.amap.api.maps.CameraUpdate;
import com.garbenor.map.XCameraUpdate;

public class GDCameraUpdate implements XCameraUpdate{

	CameraUpdate mUpdate;

	public GDCameraUpdate(CameraUpdate update) {
		mUpdate = update;
	}
}
