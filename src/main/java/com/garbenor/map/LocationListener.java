package com.garbenor.map;

import android.os.Bundle;

/**
 * Receives each fix from a location engine, in the shape of android.location.LocationListener
 * with XLocation fixes.
 */
public interface LocationListener {
	public void onLocationChanged(XLocation location);
	public void onStatusChanged(String provider, int status, Bundle extras);
	public void onProviderEnabled(String provider);
	public void onProviderDisabled(String provider);
}
