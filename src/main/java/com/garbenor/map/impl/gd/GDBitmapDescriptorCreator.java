/*
 * AMap icon factory: each method builds the descriptor with AMap's BitmapDescriptorFactory and
 * wraps it in a new GDBitmapDescriptor. That is the type GDMap later casts icons and textures back
 * to.
 */
package com.garbenor.map.impl.gd;

import android.graphics.Bitmap;
import android.view.View;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.garbenor.map.XBitmapDescriptor;
import com.garbenor.map.XBitmapDescriptorCreator;

public class GDBitmapDescriptorCreator implements XBitmapDescriptorCreator{

	@Override
	public XBitmapDescriptor fromView(View view) {
		return new GDBitmapDescriptor(BitmapDescriptorFactory.fromView(view));
	}

	@Override
	public XBitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new GDBitmapDescriptor(BitmapDescriptorFactory.fromBitmap(bitmap));
	}

	@Override
	public XBitmapDescriptor fromResource(int resId) {
		return new GDBitmapDescriptor(BitmapDescriptorFactory.fromResource(resId));
	}
}
