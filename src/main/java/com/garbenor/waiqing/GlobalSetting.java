package com.garbenor.waiqing;

/**
 * App-wide switches of the screens.
 */
public class GlobalSetting {

	/**
	 * True when the company's fences are one set for everyone (loaded once, with no user);
	 * otherwise each user's fences are loaded when the user is picked on the map.
	 */
	public static boolean UnifedFence = false;
}
