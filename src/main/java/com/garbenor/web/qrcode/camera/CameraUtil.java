package com.garbenor.web.qrcode.camera;

public class CameraUtil {

	/**
	 * The device orientation in degrees rounded to the nearest of 0, 90, 180 and 270
	 * (a reading past 360, or ORIENTATION_UNKNOWN, still gives one of them).
	 */
	public static int roundOrientation(int orientation){
		return ((orientation + 45) / 90 * 90 + 360) % 360;
	}
}
