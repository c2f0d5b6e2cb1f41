/*
 * Shows one client's location on a map with a marker, its company name and address, and the
 * distance from the user's located position. The client comes from the "data" extra. When changing
 * is allowed and the client's auth grants edit, a change panel and ChangeLocationPlugin are
 * enabled, and a successful change moves the marker and updates the labels. The navigate button
 * requests a route from the user's location to the client.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.map.XBitmapDescriptorFactory;
import com.garbenor.map.XCameraUpdateFactory;
import com.garbenor.map.XLatLng;
import com.garbenor.map.XLocation;
import com.garbenor.map.XMarker;
import com.garbenor.map.XMarkerOptions;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ClientManageLookLocationActivity extends XMapActivity implements 
	ChangeLocationPlugin.ChangeLocationCallback{
	
	/**
	 * Read with a default of true; launchUnChange sets it to false to hide the change panel.
	 */
	public final static String Extra_CanChange = "map_canchange";
	
	@ViewInject(idString = "tvCompanyName")
	TextView mTextViewCompanyName;
	@ViewInject(idString = "divider")
	View mView;
	@ViewInject(idString = "tvCompanyAddr")
	TextView mTextViewCompanyAddr;
	@ViewInject(idString = "btnLocate")
	ImageView mImageViewLocate;
	@ViewInject(idString = "tvNavigate")
	TextView mTextViewNavigate;
	@ViewInject(idString = "tvChange")
	TextView mTextViewChange;
	@ViewInject(idString = "flChange")
	FrameLayout mFrameLayout;
	@ViewInject(idString = "viewTitleInfo")
	TextView viewTitleInfo;
	
	private ClientManage mClientManage;
	public static final int REQUEST_CODE_CHANGE = 3978;
	private ChangeLocationPlugin mChangeLocationPlugin;
	private XMarker mClientMarker;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setIsLocate(true);
		setLocateNeedDesc(false);
		super.onCreate(savedInstanceState);
		
		FinalActivity.initInjectedView(this);
		
		Intent intent = getIntent();
		// The data extra is required, because every later step reads mClientManage.
		mClientManage = (ClientManage)intent.getSerializableExtra("data");
		setClientMarker(mClientManage.lat, mClientManage.lng);

		setLocateMyViewId(R.id.btnLocate);
		
		// An empty company hides the name label; the text is still set below.
		if(TextUtils.isEmpty(mClientManage.company)){
			mTextViewCompanyName.setVisibility(View.GONE);
		}
		mTextViewCompanyName.setText(mClientManage.company);
		
		mTextViewCompanyAddr.setText(mClientManage.location);
		
		// There are three outcomes. If changing is disallowed, the panel is hidden. If it is
		// allowed and auth has edit, the panel is shown and the plugin is created. If it is
		// allowed without edit, the layout's own visibility is kept and no plugin is registered.
		if(intent.getBooleanExtra(Extra_CanChange, true)){
			// 编辑权限
			if(mClientManage.auth != null 
					&& mClientManage.auth.edit){
				mFrameLayout.setVisibility(View.VISIBLE);
				mView.setVisibility(View.VISIBLE);
			
			// 更改位置
			mChangeLocationPlugin = new ChangeLocationPlugin(this);
			registerPlugin(mChangeLocationPlugin);
			}
		}else{
			mFrameLayout.setVisibility(View.GONE);
			mView.setVisibility(View.GONE);
		}
		
		mTextViewChange.setOnClickListener(this);
		mTextViewNavigate.setOnClickListener(this);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.look_location;
		baseAttribute.mActivityLayoutId = R.layout.clientmanage_activity_looklocation;
	}

	public static void launch(Activity activity,ClientManage clientManage) {
		if(clientManage == null){
			return;
		}
		Intent it = new Intent(activity,ClientManageLookLocationActivity.class);
		it.putExtra("data", clientManage);
		
		activity.startActivity(it);
	}
	
	public static void launchUnChange(Activity activity,ClientManage clientManage) {
		if(clientManage == null){
			return;
		}
		Intent it = new Intent(activity,ClientManageLookLocationActivity.class);
		it.putExtra("data", clientManage);
		it.putExtra(Extra_CanChange, false);
		
		activity.startActivity(it);
	}
	
	@Override
	protected void onMoveCameraToMyLocation(XLatLng myLatLng) {
		super.onMoveCameraToMyLocation(myLatLng);
	}
	
	@Override
	public boolean isAddMyLocationMarker() {
		return true;
	}
	
	@Override
	protected void setUpMapIfNeeded() {
		super.setUpMapIfNeeded();
		
		// Centres on the client at zoom 15 whenever the map is set up.
		getMap().moveCamera(XCameraUpdateFactory.newLatLngZoom(new XLatLng(mClientManage.lat, mClientManage.lng), 15));
	}
	
	@Override
	public void onGetLocationFinished(XLocation location, boolean result) {
		// The progress dialog is dismissed in both cases; on success, onSetMyLocation refreshes
		// the distance label.
		dismissXProgressDialog();
		if(!result){
			mToastManager.show(R.string.toast_locate_fail);
		}else{
			onSetMyLocation(location);
		}
	}
	
	@Override
	protected void onSetMyLocation(XLocation location) {
		super.onSetMyLocation(location);
		// The label is the distance prefix, then the offset from WUtils.getLocationOffset between
		// the user's and the client's coordinates, then the unit string.
		viewTitleInfo.setText(getString(R.string.clientvisit_dis)
				+ WUtils.getLocationOffset(location.getLatitude(), location.getLongitude(), mClientManage.lat, mClientManage.lng)
				+ getString(R.string.mi));
	}
	
	@Override
	public boolean onMarkerClick(XMarker marker) {
		Object showObjectInMap = marker.getObject();
		if(showObjectInMap != null 
				&& showObjectInMap instanceof ClientManage){
			ClientManageMapPopupPlugin.show(this, (ClientManage) showObjectInMap, marker);
		}
		// Returns false, so the click is not consumed.
		return false;
	}

	/**
	 * Removes any previous client marker so only one is shown, recentres at zoom 15, and tags the
	 * new marker with mClientManage so that onMarkerClick can open its popup.
	 */
	private void setClientMarker(double lat,double lng){
		if(mClientMarker != null){
			mClientMarker.remove();
		}
		getMap().moveCamera(XCameraUpdateFactory.newLatLngZoom(new XLatLng(lat, lng), 15));
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.map_client_blue_n);
		mClientMarker = getMap()
				.addMarker(new XMarkerOptions()
					.position(new XLatLng(lat, lng))
					.icon(XBitmapDescriptorFactory.fromView(imageView)));
		mClientMarker.setObject(mClientManage);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if (id == R.id.tvChange) {
			mChangeLocationPlugin.changeLocation(mClientManage);
		} else if (id == R.id.tvNavigate) {
			if (mClientManage != null) {
				XLatLng myLatLng = new XLatLng(mClientManage.lat, mClientManage.lng);
				WUtils.requestRoutePlanning(ClientManageLookLocationActivity.this,
						getMyLocation(), myLatLng, mClientManage.location);
			}
		}
	}

	@Override
	public void changeLocationEnd(boolean isSuccess, ClientManage changedClient) {
		if(isSuccess){
			setClientMarker(changedClient.lat, changedClient.lng);
			mTextViewCompanyName.setText(changedClient.company);
			mTextViewCompanyAddr.setText(changedClient.location);
		}else{
			mClientManage = (ClientManage) getIntent().getSerializableExtra("data");
			mToastManager.show(R.string.clientmanage_look_location_change_failed);
		}
	}
}
