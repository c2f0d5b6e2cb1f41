/*
 * Wraps AMap LatLngBounds and converts each corner to a new XLatLng on every call;
 * GDCameraUpdateCreator reads mBounds directly to build camera moves that fit the bounds.
 */
package com.garbenor.map.impl.gd;

import com.amap.api.maps.model.LatLngBounds;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLatLngBoundsInterface;

public class GDLatLngBounds implements XLatLngBoundsInterface{

	LatLngBounds mBounds;

	public GDLatLngBounds(LatLngBounds bounds) {
		mBounds = bounds;
	}

	@Override
	public XLatLng getNortheast() {
		return GDMap.toXLatLng(mBounds.northeast);
	}

	@Override
	public XLatLng getSouthwest() {
		return GDMap.toXLatLng(mBounds.southwest);
	}
}
