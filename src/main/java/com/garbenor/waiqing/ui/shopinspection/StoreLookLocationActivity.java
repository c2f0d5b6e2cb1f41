/*
 * A map screen that centres on one client position passed in the launch intent and marks it with a
 * text label. The title comes from an intent extra, falling back to a default string. Device
 * location is turned on, but the camera stays on the client.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing_core.R;

public class StoreLookLocationActivity extends BaseMapActivity{

	public static final String Extra_TitleString = "title_string";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so these flags are already in place when the base class setup
		// runs.
		mIsLocate = true;
		mAddMyLocationMarker = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = getIntent().getStringExtra(Extra_TitleString);
		// With no title extra, or an empty one, the default "look location" string resource is
		// used instead.
		if(TextUtils.isEmpty(ba.mTitleText)){
			ba.mTitleTextStringId = R.string.look_location;
		}
	}
	/**
	 * Takes longitude before latitude, unlike LatLng, so callers must keep this order.
	 */
	public static void launch(Activity activity,double clientLng, double clientLat,String title){
		Intent it = new Intent(activity, StoreLookLocationActivity.class);
    	it.putExtra("clientlng", clientLng);
    	it.putExtra("clientlat", clientLat);
    	it.putExtra(Extra_TitleString, title);
    	activity.startActivity(it);
	}
	
	@Override
    protected void setUpMapIfNeeded() {
        super.setUpMapIfNeeded();
        
        // Missing extras default to 0, which would centre the map at latitude 0, longitude 0.
        double clientlng = getIntent().getDoubleExtra("clientlng", 0);
		double clientlat = getIntent().getDoubleExtra("clientlat", 0);
		// LatLng takes latitude first, then longitude; zoom level 15 frames a street-level view.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(clientlat, clientlng), 15));
        
        // The marker icon is a rendered TextView with the customer label on its background
        // drawable.
        TextView tv = new TextView(this);
        SystemUtils.setTextColorResId(tv, R.color.white);
        tv.setPadding(0, SystemUtils.dipToPixel(this, 4), 0, 0);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setBackgroundResource(R.drawable.track_map_times);
        tv.setText(R.string.customer);
        
        mMap.addMarker(new MarkerOptions()
		.position(new LatLng(clientlat, clientlng))
		.icon(BitmapDescriptorFactory.fromView(tv)));
    }

	/**
	 * Empty, so the device position never moves the camera away from the client marker.
	 */
	@Override
	protected void onMoveCameraToMyLocation(LatLng ll) {
	}

	
}
