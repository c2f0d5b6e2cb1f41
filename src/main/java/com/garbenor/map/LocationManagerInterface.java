package com.garbenor.map;

/**
 * A location engine that hands each fix to its registered LocationListeners.
 */
public interface LocationManagerInterface {
	public void setNeedDesc(boolean needDesc);
	public void setGpsOnly(boolean only);
	public void setGpsEnable(boolean enable);
	public void requestLocationData(String scene, long minTime, float minDistance, LocationListener listener);
	public void removeUpdates(LocationListener listener);
}
