package com.garbenor.waiqing.ui.a.fieldsitem.photo;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.map.XLocation;
import com.garbenor.map.XLocationManager;
import com.garbenor.waiqing.utils.WUtils;

/**
 * The location a screen's version 2 watermarks show (FillWaterBmpInfoProvider): registered on the
 * screen (and kept as its id tag under this class's name), it locates once the screen is created
 * and keeps the place's description (marked when the location is mocked).
 */
public class WaterMarkFillActivityLocationProvider extends ActivityPlugin<BaseActivity> 
		implements XLocationManager.OnGetLocationListener{
	
	private XLocation	mLocation;
	private boolean		mLocating;

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		requestLocate();
	}
	
	private void requestLocate(){
		if(!mLocating){
			mLocating = true;
			XLocationManager.requestGetLocation(this, "watermark");
		}
	}

	@Override
	public void onGetLocationFinished(XLocation location, boolean success) {
		mLocating = false;
		if(success && location != null){
			mLocation = location;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		XLocationManager.cancelLocationListener(this);
	}
	
	/**
	 * The description of the last fix, null before one.
	 */
	public String getLocation(){
		return mLocation == null ? null : WUtils.getLocationDescCheckMock(mLocation);
	}
}
