package com.garbenor.waiqing.tools;

import android.content.Context;
import android.os.PowerManager;

/**
 * Whether the phone saves power (which stops the app's work in the background).
 */
public class PowerManagerUtils {

	public static boolean isPowerSaveMode(Context context){
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm != null && pm.isPowerSaveMode();
	}
}
