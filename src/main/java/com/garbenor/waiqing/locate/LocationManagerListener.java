package com.garbenor.waiqing.locate;

/**
 * Receives the best fix of one location source's run; null when it found none.
 */
public interface LocationManagerListener {
	void onEndSelectBestLocation(LocateService.LocationInfo info);
}
