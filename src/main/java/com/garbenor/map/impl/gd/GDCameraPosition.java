/*
 * Wraps an AMap CameraPosition and allows it to be null: zoom then reads 0 and the target reads
 * null. Each getTarget call builds a new XLatLng from the camera's target.
 */
package com.garbenor.map.impl.gd;

import com.amap.api.maps.model.CameraPosition;
import com.garbenor.map.XCameraPosition;
import com.garbenor.map.XLatLng;

public class GDCameraPosition implements XCameraPosition{

	CameraPosition mCp;
	
	public GDCameraPosition(CameraPosition cp) {
		this.mCp = cp;
	}
	
	@Override
	public float getZoom() {
		return mCp == null ? 0 :mCp.zoom;
	}

	@Override
	public XLatLng getTarget() {
		if(mCp == null){
			return null;
		}
		
		return new XLatLng(mCp.target.latitude, mCp.target.longitude);
	}
}
