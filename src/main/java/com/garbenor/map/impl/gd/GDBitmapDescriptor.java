/*
 * Wraps an AMap BitmapDescriptor and forwards the size getters to it; GDMap reads mBd directly for
 * marker icons and line textures.
 */
package com.garbenor.map.impl.gd;

import com.amap.api.maps.model.BitmapDescriptor;
import com.garbenor.map.XBitmapDescriptor;

public class GDBitmapDescriptor implements XBitmapDescriptor{

	BitmapDescriptor mBd;

	public GDBitmapDescriptor(BitmapDescriptor bd) {
		mBd = bd;
	}

	@Override
	public int getWidth() {
		return mBd.getWidth();
	}

	@Override
	public int getHeight() {
		return mBd.getHeight();
	}
}
