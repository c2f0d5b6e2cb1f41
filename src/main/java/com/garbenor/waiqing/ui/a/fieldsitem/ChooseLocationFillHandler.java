/*
 * Handles a location field inside FillActivity. For a new record it asks the activity for one
 * location fix and writes the first successful fix as the field's value, unless the user has
 * already picked a place from the chooser. Clicking the field opens ChooseLocationActivity with
 * the current value, and building the request adds the location text, lat and lng taken from the
 * value.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import android.os.Bundle;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.XLocationManager;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.IdPluginCallback;
import com.garbenor.waiqing.adapter.InfoItemAdapter;

/**
 * 输入界面选择
 */
public class ChooseLocationFillHandler extends ActivityPlugin<FillActivity>
	implements FieldsBaseActivity.InfoItemChildViewClickHandler,FillActivity.FillDataContextHttpValueProvider,
		FillActivity.GetLocationPlugin,FillActivity.SetFindResultHandler,IdPluginCallback,Runnable{

	/**
	 * The field id from pluginRegistered, used when writing the located value.
	 */
	private String mId;
	/**
	 * Whether a location fix may still fill the field: set for new records, cleared once a value
	 * came from the chooser.
	 */
	private boolean mGetLocation;
	@Override
	protected void onAttachActivity(FillActivity activity) {
		super.onAttachActivity(activity);
		if(!mActivity.isModify()){
			mGetLocation = true;
			// Posted rather than called, so the locate request runs after onAttachActivity has
			// returned.
			XApplication.getMainThreadHandler().post(this);
		}
		
	}
	
	@Override
	public void pluginRegistered(String id) {
		mId = id;
	}
	
	@Override
	public void run() {
		mActivity.requestLocate();
	}
	
	@Override
	public void onHandleFindResult(String id, DataContext findResult) {
		// A value chosen by the user takes priority over any later fix.
		if(mActivity.isSetFindResultFromChoose()){
			mGetLocation = false;
		}
	}

	@Override
	public void onRequestLocate() {
	}
	
	@Override
	public void onGetLocationFinished(AMapLocation location, boolean bSuccess) {
		if(mGetLocation && bSuccess){
			
			String address = XLocationManager.getLocationDesc(location);
			
			// The address text is both id and display text, with the coordinates as object, so
			// onBuildFillHttpValue reads it like a chosen value.
			DataContext findResult = new DataContext(address, address);
			findResult.object = new SerializableLatLng(location.getLatitude(), location.getLongitude());
			mActivity.setDataContextUpdateUI(mId, findResult);
		}
	}
	
	@Override
	public void onHandleChildViewClicked(InfoItemAdapter.InfoItem infoItem,int viewId, View view) {
		// Nothing opens without launch info, and the current value is passed under "data" only
		// when there is one.
		FillActivity.InfoItemLaunchInfo launchInfo = mActivity.getInfoItemLaunchInfo(infoItem.getId());
		if(launchInfo != null){
			Bundle bundle = new Bundle();
			if(launchInfo.mFindResult != null){
				bundle.putSerializable("data", launchInfo.mFindResult);
			}
			SystemUtils.launchActivityForResult(mActivity, ChooseLocationActivity.class, bundle, launchInfo.mRequestCode);
		}
	}

	@Override
	public void onBuildFillHttpValue(String id, DataContext findResult,Propertys propertys) {
		// A value without coordinates adds nothing to the request.
		if(findResult.object != null && findResult.object instanceof SerializableLatLng){
			SerializableLatLng latlng = (SerializableLatLng) findResult.object;
			
			propertys.put("location", findResult.getId());
			
			propertys.put("lat", latlng.lat);
			propertys.put("lng", latlng.lng);
		}
	}

}
