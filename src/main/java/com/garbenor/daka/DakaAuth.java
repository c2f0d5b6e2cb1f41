/*
 * Holds one public int field, presenceAdmin, which starts at zero.
 */
package com.garbenor.daka;

public class DakaAuth{
	
	public int presenceAdmin = 0;
}
