/*
 * Map screen titled with the location string; once the map is set up it places a red marker at the
 * SerializableLatLng passed under "data" and moves the camera there at zoom 16.
 */
package com.garbenor.waiqing.activity;

import com.garbenor.map.XBitmapDescriptorFactory;
import com.garbenor.map.XCameraUpdateFactory;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XMarkerOptions;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing_core.R;

public class SimpleLocationMapActivity extends XMapActivity{
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.location;
	}
	
	@Override
	protected void setUpMapIfNeeded() {
		super.setUpMapIfNeeded();
		// The point to show comes under "data" (LocationInfoItemChildViewClickHandler).
		SerializableLatLng ll = (SerializableLatLng) getIntent().getSerializableExtra("data");
		// Without that extra the map shows no marker and the camera stays where the base class
		// left it.
		if(ll != null){
			XLatLng point = new XLatLng(ll.lat, ll.lng);
			getMap().addMarker(new XMarkerOptions().position(point)
					.icon(XBitmapDescriptorFactory.fromResource(R.drawable.track_client_red)));
			getMap().moveCamera(XCameraUpdateFactory.newLatLngZoom(point, 16));
		}
	}
}
