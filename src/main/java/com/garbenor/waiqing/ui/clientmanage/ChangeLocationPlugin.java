/*
 * Lets the user pick a new location for one client record and sends it to the server. On attach it
 * asks for location permission, registers a runner for the edit URL looked up by the activity's
 * function id, and starts a device location request whose successful result is cached.
 * changeLocation opens the chooser seeded with the client's saved coordinates if valid, else with
 * the cached device fix. onActivityResult copies the chosen address and coordinates into the
 * client and pushes the edit event, and onActivityEventEnd reports the outcome through the
 * callback. changeLocation must run before a result arrives, since it sets the client that the
 * result updates.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.core.permission.PermissionManager;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.ui.a.fieldsitem.ChooseLocationActivity;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

@SuppressWarnings("rawtypes")
public class ChangeLocationPlugin extends ActivityPlugin<BaseActivity> implements 
BaseActivity.OnActivityEventEndPlugin,XLocationManager.OnGetLocationListener{
	
	/**
	 * Receives the result of the edit request: true with the updated client on success, false with
	 * null on failure.
	 */
	public static interface ChangeLocationCallback{
		public void changeLocationEnd(boolean success,ClientManage clientManage);
	}
	
	/**
	 * Tags the chooser launch so onActivityResult only handles its own results.
	 */
	public static final int REQUEST_CODE_CHANGE = 2141;

	/**
	 * Set in onAttachActivity, then used as the runner key, the pushed event code and the code
	 * matched in onActivityEventEnd.
	 */
	private String mEditUrl;
	
	private ClientManage mClientManage;
	private ChangeLocationCallback mCallback;
	/**
	 * Last successful device fix, null until onGetLocationFinished reports success; used only as a
	 * fallback seed for the chooser.
	 */
	private XLocation mCurrentLocation;
	
	/**
	 * Replaces any earlier callback, because only one is held.
	 */
	public void addChangeLocationCallback(ChangeLocationCallback callback){
		mCallback = callback;
	}
	
	public ChangeLocationPlugin(){}
	
	public ChangeLocationPlugin(ChangeLocationCallback changeLocationCallback){
		mCallback = changeLocationCallback;
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		PermissionManager.getInstance().checkAndRequestLocation(activity);
		mEditUrl = ClientManageUtils.getUrlProvider(WUtils.getFunId(activity)).ClientManageEditLocation;
		AndroidEventManager.getInstance().registerEventRunner(mEditUrl,new SimpleRunner(mEditUrl));
		
		// Passes 20 * 1000 = 20000 to the request; the result comes back through
		// onGetLocationFinished.
		XLocationManager.requestGetLocation(this, 20*1000L, true, mActivity.getSceneName());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops location callbacks from reaching this plugin after its activity is gone.
		XLocationManager.cancelLocationListener(this);
	}
	
	public void changeLocation(ClientManage clientManage){
		Bundle bundle = new Bundle();
		// Stored before the null check, so a null argument clears the target and launches nothing.
		mClientManage = clientManage;
		if (clientManage != null) {
			// Seed priority: the client's own valid coordinates first, then the cached device fix;
			// if neither exists the chooser opens with an empty bundle.
			if (WUtils.isLocationEffective(clientManage.lat, clientManage.lng)) {
				DataContext dataContext = new DataContext(clientManage.location);
				dataContext.setItem(new SerializableLatLng(clientManage.lat, clientManage.lng));
				bundle.putSerializable("data",dataContext);
			}else{
				if (mCurrentLocation != null) {
					DataContext dataContext = new DataContext(mCurrentLocation.getAddress());
					dataContext.setItem(new SerializableLatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
					bundle.putSerializable("data",dataContext);
				}
			}
			SystemUtils.launchActivityForResult(mActivity, ChooseLocationActivity.class, bundle, REQUEST_CODE_CHANGE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, or a null Intent (for example a cancelled chooser), is ignored;
		// the result code is not checked.
		if(requestCode == REQUEST_CODE_CHANGE && data != null){
			DataContext dataContext = (DataContext) data.getSerializableExtra("result");
			if (dataContext != null){
				String location = dataContext.getId();
				SerializableLatLng serializableLatLng = dataContext.getItem(SerializableLatLng.class);
				// Both an address and coordinates are required; otherwise the client is left
				// unchanged and no request is sent.
				if (TextUtils.isEmpty(location) || serializableLatLng == null) {
					return;
				}
				// The client object is updated before the request is sent, so it holds the new
				// values even if the server call fails.
				mClientManage.location = location;
				mClientManage.lat = serializableLatLng.lat;
				mClientManage.lng = serializableLatLng.lng;
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("id", mClientManage.getId());
				params.put("location", location);
				params.put("lat", String.valueOf(serializableLatLng.lat));
				params.put("lng", String.valueOf(serializableLatLng.lng));
				mActivity.pushEvent(mEditUrl, params);
			}
		}
	}

	@Override
	public void onActivityEventEnd(Event event) {
		// Only events for this plugin's edit URL are handled; others pass through untouched.
		if (event.isEventCode(mEditUrl)) {
			if (event.isSuccess()) {
				if (mCallback != null) {
					mCallback.changeLocationEnd(true, mClientManage);
				}
			}else{
				if (mCallback != null) {
					mCallback.changeLocationEnd(false, null);
				}
			}
		}
	}
	
	@Override
	public void onGetLocationFinished(XLocation location, boolean success) {
		// A failed fix keeps the previous cached location rather than clearing it.
		if (success) {
			mCurrentLocation = location;
		}
	}
	
}
