/*
 * Working replacement for AndroidSwipeLayout (com.daimajia.swipe): whether one row or many rows
 * may be open at a time.
 */
package com.daimajia.swipe.util;

public class Attributes {

	public enum Mode {
		Single, Multiple
	}
}
