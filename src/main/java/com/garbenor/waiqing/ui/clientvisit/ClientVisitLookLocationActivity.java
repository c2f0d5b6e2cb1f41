/*
 * The launcher packs two coordinate pairs and the locate flag into extras. onCreate reads locate
 * before the parent's onCreate, and setUpMapIfNeeded adds the markers after the parent has set the
 * map up. The camera then fits both points with a 60 dp margin, centers at zoom 15 on the one
 * known point, or is not moved when neither is known. Moves toward the user's own location are
 * swallowed.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing_core.R;

/**
 * Where a visit was made, beside its client's own place: the visit's point as a plain marker, the
 * client's as a "customer" marker, the camera on both. A point at 0 (unknown) is left out; with
 * locate, the user's own place is shown too.
 */
public class ClientVisitLookLocationActivity extends BaseMapActivity{

	/**
	 * Arguments come longitude first; the extras keep each value under its own key, and
	 * setUpMapIfNeeded reads them back latitude first for toLatLng.
	 */
	public static void launch(Activity activity, double clientLng, double clientLat,
			double lng, double lat, boolean locate){
		Intent it = new Intent(activity, ClientVisitLookLocationActivity.class);
		it.putExtra("clientlng", clientLng);
		it.putExtra("clientlat", clientLat);
		it.putExtra("lng", lng);
		it.putExtra("lat", lat);
		it.putExtra("locate", locate);
		activity.startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both flags are set before super.onCreate runs.
		mIsLocate = getIntent().getBooleanExtra("locate", false);
		mAddMyLocationMarker = mIsLocate;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.look_location;
	}

	@Override
	protected void setUpMapIfNeeded() {
		super.setUpMapIfNeeded();
		Intent it = getIntent();
		// A missing extra defaults to 0, which toLatLng turns into null.
		LatLng client = toLatLng(it.getDoubleExtra("clientlat", 0), it.getDoubleExtra("clientlng", 0));
		LatLng visit = toLatLng(it.getDoubleExtra("lat", 0), it.getDoubleExtra("lng", 0));
		if(visit != null){
			mMap.addMarker(new MarkerOptions().position(visit).icon(BitmapDescriptorFactory.defaultMarker()));
		}
		if(client != null){
			// The client's marker icon is rendered from this TextView: white "customer" text on
			// the track_map_times background, 4 dp top padding, centered.
			TextView tv = new TextView(this);
			SystemUtils.setTextColorResId(tv, R.color.white);
			tv.setPadding(0, SystemUtils.dipToPixel(this, 4), 0, 0);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setBackgroundResource(R.drawable.track_map_times);
			tv.setText(R.string.customer);
			mMap.addMarker(new MarkerOptions().position(client).icon(BitmapDescriptorFactory.fromView(tv)));
		}
		if(visit != null && client != null){
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.builder()
					.include(visit).include(client).build(), SystemUtils.dipToPixel(this, 60)));
		}else if(visit != null || client != null){
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(visit != null ? visit : client, 15));
		}
	}

	private static LatLng toLatLng(double lat, double lng){
		// Either coordinate at exactly 0 counts as unknown, e.g. (31.2, 0) gives null, so a point
		// on the equator or the prime meridian is also left off the map.
		return lat == 0 || lng == 0 ? null : new LatLng(lat, lng);
	}

	/**
	 * Left empty, so a fix on the user's location never moves the camera set in setUpMapIfNeeded.
	 */
	@Override
	protected void onMoveCameraToMyLocation(LatLng ll) {
	}
}
