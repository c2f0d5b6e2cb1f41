/*
 * Contract for supplying a location as a string.
 */
package com.garbenor.web;

public interface XLocationProvider {
	
	public String getLocation();
	
}
