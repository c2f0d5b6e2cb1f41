/*
 * Map screen for nearby clients. A plugin fills the client list and handles refresh. A locate
 * button re-centers the map on the last known device location.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.amap.api.maps.CameraUpdateFactory;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.BaseMapActivity;
import com.garbenor.waiqing.activity.fun.ActivityFindReceiver;
import com.garbenor.waiqing_core.R;

public class ClientManageNearbyActivity extends BaseMapActivity implements View.OnClickListener{

	private View mBtnLocate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These base map settings are assigned before super.onCreate, so they are in place when
		// the base class sets up the map.
		mIsLocate = true;
		mDefaultZoom = 9f;
		mAddMyLocationMarker = true;
		super.onCreate(savedInstanceState);
		
		registerPlugin(new ActivityFindReceiver());
		// The plugin is bound to the lvClient list from this layout, so findViewById must run
		// after super.onCreate has set the content view.
		registerPlugin(new NearbyClientActivityPlugin().setUseRefreshActivityPlugin(true)
				.setListView((ListView) findViewById(R.id.lvClient)));
		
		mBtnLocate = findViewById(R.id.btnLocate);
		mBtnLocate.setOnClickListener(this);
		
		// May be null when no location is known yet; onClick checks for that.
		mMyLocation = XLocationManager.getLastKnownLocation();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.clientmanage_activity_nearby;
	}

	@Override
	protected void setUpMapIfNeeded() {
		super.setUpMapIfNeeded();
		mMap.getUiSettings().setRotateGesturesEnabled(false);//禁止手机旋转
		mMap.getUiSettings().setTiltGesturesEnabled(false);//禁止手机倾斜
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnLocate && mMyLocation != null) {
			// Moves the camera but keeps the current zoom level, not mDefaultZoom.
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(XLocationManager.toLatLng(mMyLocation), mMap.getCameraPosition().zoom));
		}
	}

}
