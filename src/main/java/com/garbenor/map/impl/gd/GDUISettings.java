/*
 * Adapts AMap UiSettings to XUISettings by forwarding each switch to the wrapped settings object,
 * with no state of its own.
 */
package com.garbenor.map.impl.gd;

import com.amap.api.maps.UiSettings;
import com.garbenor.map.XUISettings;

public class GDUISettings implements XUISettings{
	/**
	 * The wrapped SDK settings; every setter writes straight through to it.
	 */
	UiSettings mSettings;
	
	public GDUISettings(UiSettings settings){
		mSettings = settings;
	}
	
	@Override
	public void setZoomControlsEnabled(boolean zoomControl) {
		mSettings.setZoomControlsEnabled(zoomControl);
	}
	
	@Override
	public void setRotateGesturesEnabled(boolean rotate) {
		mSettings.setRotateGesturesEnabled(rotate);
	}
	
	@Override
	public void setTiltGesturesEnabled(boolean tilt) {
		mSettings.setTiltGesturesEnabled(tilt);
	}
	
	@Override
	public void setCompassEnabled(boolean compass) {
		mSettings.setCompassEnabled(compass);
	}

	@Override
	public void setAllGesturesEnabled(boolean enable) {
		mSettings.setAllGesturesEnabled(enable);
	}
	
	
}
