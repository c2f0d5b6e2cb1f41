/*
 * Factory that hands out the objects this location backend uses. The location manager it returns
 * is the Tencent TXLocationManager, while the lower-level interface is the AMap
 * GDLocationManagerImpl. createLocation wraps a new AMapLocation for the given provider in
 * GDLocation, so it goes through that constructor's coordinate conversion.
 */
package com.garbenor.map.impl.gd;

import com.amap.api.location.AMapLocation;
import com.garbenor.map.LocateCreator;
import com.garbenor.map.LocationManagerInterface;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.map.impl.tencent.TXLocationManager;

public class GDLocateCreator implements LocateCreator{

	@Override
	public XLocationManager createXLocationManager() {
		return new TXLocationManager();
	}

	@Override
	public LocationManagerInterface createLocationManagerInterface() {
		return new GDLocationManagerImpl();
	}

	@Override
	public XLocation createLocation(String provider) {
		return new GDLocation( new AMapLocation(provider));
	}
}
