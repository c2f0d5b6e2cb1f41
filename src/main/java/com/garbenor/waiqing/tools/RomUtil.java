/*
 * Each check compares Build.MANUFACTURER case-insensitively with one fixed name.
 */
package com.garbenor.waiqing.tools;

import android.os.Build;

/**
 * Tells the phone's maker.
 */
public class RomUtil {

	/**
	 * Matches only "xiaomi"; any other maker string returns false.
	 */
	public static boolean isMiui(){
		return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isSamsung(){
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
