/*
 * Registers the AMap implementation with XMap when the class is first initialized, and supplies
 * its factories. These cover map wrappers around the AMap SupportMapFragment, bitmap and camera
 * factories, and bounds built from XLatLng points.
 */
package com.garbenor.map.impl.gd;

import android.support.v4.app.Fragment;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLngBounds;
import com.garbenor.core.XApplication;
import com.garbenor.map.MapCreator;
import com.garbenor.map.MapInterface;
import com.garbenor.map.XBitmapDescriptorCreator;
import com.garbenor.map.XCameraUpdateCreator;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLatLngBoundsInterface;
import com.garbenor.map.XMap;
import com.garbenor.map_gd.R;

import java.util.List;

public class GDMapCreator implements MapCreator {
	
	static {
		// Both privacy flags are set to true for the whole application when this class is
		// initialized.
		AMapLocationClient.updatePrivacyShow(XApplication.getApplication(),true,true);
		AMapLocationClient.updatePrivacyAgree(XApplication.getApplication(),true);
		// Registration happens in the static block, so it takes effect only once this class has
		// been loaded and initialized.
		XMap.setMapCreator(new GDMapCreator());
		XMap.setLocateCreator(new GDLocateCreator());
	}
	
	@Override
	public int getFragmentLayoutId() {
		return R.layout.gd_map;
	}
	
	@Override
	public int getFragmentLayoutMapId() {
		return R.id.gdMap;
	}
	
	@Override
	public MapInterface createMap(Fragment fragment) {
		// The fragment must be a SupportMapFragment, the class named by getFragmentClass; any
		// other fragment throws ClassCastException.
		return new GDMap(((SupportMapFragment)fragment).getMap());
	}
	
	@Override
	public XBitmapDescriptorCreator createBitmapDescriptorCreator() {
		return new GDBitmapDescriptorCreator();
	}
	
	@Override
	public XCameraUpdateCreator createCameraUpdateCreator() {
		return new GDCameraUpdateCreator();
	}
	
	@Override
	public XLatLngBoundsInterface createXLatLngBounds(List<XLatLng> list) {
		LatLngBounds.Builder builder = LatLngBounds.builder();
		// Each point is converted and added, so the bounds grow to cover every point in the list.
		for(XLatLng ll : list){
			builder.include(GDMap.toLatLng(ll));
		}
		return new GDLatLngBounds(builder.build());
	}
	
	@Override
	public XLatLngBoundsInterface createXLatLngBounds(XLatLng southwest, XLatLng northeast) {
		return new GDLatLngBounds(new LatLngBounds(GDMap.toLatLng(southwest), GDMap.toLatLng(northeast)));
	}

	@Override
	public String getFragmentClass() {
		return "com.amap.api.maps.SupportMapFragment";
	}

	@Override
	public void setOfflineDataPath(String sdcardDir) {
		// Sets a static SDK field, so the path is shared by every map rather than held per
		// instance.
		MapsInitializer.sdcardDir = sdcardDir;
	}
}
