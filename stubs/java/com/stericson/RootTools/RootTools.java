/*
 * Stand-in for RootTools (com.stericson.RootTools), a device library that probes for root.
 * This stand-in answers that the device is not rooted.
 */
package com.stericson.RootTools;

public class RootTools {

	public static boolean isRootAvailable(boolean showLog) {
		return false;
	}
}
