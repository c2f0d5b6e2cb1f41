package com.garbenor.map;

/**
 * Receives each fix from a LocationManagerInterface.
 */
public interface LocationListener {
	public void onLocationChanged(XLocation location);
}
