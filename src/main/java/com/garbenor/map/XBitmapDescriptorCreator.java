package com.garbenor.map;

import android.graphics.Bitmap;
import android.view.View;

/**
 * The map implementation's icon factory, behind XBitmapDescriptorFactory.
 */
public interface XBitmapDescriptorCreator {
	public XBitmapDescriptor fromView(View view);
	public XBitmapDescriptor fromBitmap(Bitmap bitmap);
	public XBitmapDescriptor fromResource(int resId);
}
