package com.garbenor.waiqing.activity;

import android.app.Activity;
import android.content.Intent;

import com.garbenor.core.BaseActivity;

/**
 * The app's own camera (used when WQApplication.isUseCamera()): the camera overlay
 * (CameraFotoapparatPlugin) takes one photo into the path of the "CameraActivity_SAVE_PATH" extra,
 * and the screen ends with RESULT_OK; backing out ends it with RESULT_CANCELED.
 */
public class CameraActivity extends BaseActivity{

	private static final int RequestCode_Capture = 1;
	
	private boolean mCameraAdded;
	
	/**
	 * The camera permission check and request of the camera screens (the overlay's).
	 */
	public static class PermissionsDelegate extends CameraFotoapparatPlugin.PermissionsDelegate{
		PermissionsDelegate(Activity activity) {
			super(activity);
		}
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mHasTitle = false;
	}
	
	/**
	 * The overlay needs this screen's window, so it is added once the window is there.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(!mCameraAdded){
			mCameraAdded = true;
			registerPlugin(new CameraFotoapparatPlugin(getIntent().getStringExtra("CameraActivity_SAVE_PATH"), RequestCode_Capture));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == RequestCode_Capture && resultCode == RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}
}
