/*
 * Static entry point for marker icons. Each call fetches the registered MapCreator's icon creator
 * and delegates to it, so with no MapCreator registered the call throws NullPointerException.
 */
package com.garbenor.map;

import android.graphics.Bitmap;
import android.view.View;

public class XBitmapDescriptorFactory {

	private static XBitmapDescriptorCreator creator(){
		return XMap.getMapCreator().createBitmapDescriptorCreator();
	}

	public static XBitmapDescriptor fromView(View view){
		return creator().fromView(view);
	}

	public static XBitmapDescriptor fromBitmap(Bitmap bitmap){
		return creator().fromBitmap(bitmap);
	}

	public static XBitmapDescriptor fromResource(int resId){
		return creator().fromResource(resId);
	}
}
