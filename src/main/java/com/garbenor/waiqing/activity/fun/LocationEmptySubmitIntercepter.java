/*
 * Holds back submitting a new form while the current location is empty, outside offline mode. It
 * asks the activity to locate and shows a progress dialog. onInterceptSubmit sets a pending flag,
 * and requestContinueSubmit clears it before resuming. Whichever comes first, a successful
 * location callback or the ten-second delayed runnable, resumes the submit, and the later one does
 * nothing.
 */
package com.garbenor.waiqing.activity.fun;

import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.waiqing.activity.fun.FillActivity.GetLocationPlugin;
import com.garbenor.waiqing.activity.fun.FillActivity.SubmitIntercepter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class LocationEmptySubmitIntercepter extends ActivityPlugin<FillActivity> 
	implements GetLocationPlugin,SubmitIntercepter{
	
	/**
	 * True from the first intercepted submit until the resume; while set, further submit attempts
	 * do not start another locate or timer.
	 */
	private boolean mNeedSumbitAfterGetLocation;
	
	@Override
	public boolean onInterceptSubmit() {
		
		FillActivity a = mActivity;
		// 位置为空时 要 等待定位
		// 修改的时候 不需要 定位
		if(!a.isModify() && !WUtils.isOfflineMode(a) && TextUtils.isEmpty(a.getCurrentLocationDesc())){
			if(!mNeedSumbitAfterGetLocation){
				a.requestLocate();
				a.showXProgressDialog(a.getString(R.string.locating));
				mNeedSumbitAfterGetLocation = true;
				a.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						requestContinueSubmit();
					}
				}, 10000);
			}
			// Returns true even when already waiting, so repeated submit taps stay blocked until
			// the resume.
			return true;
		}
		return false;
	}
	
	@Override
	public void onGetLocationFinished(AMapLocation lo, boolean bSuccess) {
		// A failed fix does not resume here; the ten-second timeout then resumes the submit
		// without a location.
		if(bSuccess){
			requestContinueSubmit();
		}
	}
	
	@Override
	public void onRequestLocate() {
	}
	
	protected void requestContinueSubmit(){
		if(mNeedSumbitAfterGetLocation){
			mNeedSumbitAfterGetLocation = false;
			continueSubmit();
		}
	}
	
	protected void continueSubmit(){
		mActivity.dismissXProgressDialog();
		mActivity.continueSubmit(this);
	}
}
