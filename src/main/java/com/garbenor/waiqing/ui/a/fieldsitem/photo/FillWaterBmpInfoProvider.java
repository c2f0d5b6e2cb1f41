package com.garbenor.waiqing.ui.a.fieldsitem.photo;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.utils.WUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * What a version 2 watermark shows, taken from the screen it is made on: the time, the module (the
 * screen's function), the user, and the location (a form's location, else the screen's
 * WaterMarkFillActivityLocationProvider).
 */
public class FillWaterBmpInfoProvider {
	
	protected BaseActivity mActivity;
	
	public FillWaterBmpInfoProvider(BaseActivity activity){
		mActivity = activity;
	}
	
	public String getTime(){
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
	}
	
	public String getModuleName(){
		FunctionConfiguration fc = mActivity == null ? null : FunctionManager.getFunctionConfiguration(WUtils.getFunId(mActivity));
		return fc == null || fc.getFunName() == null ? "" : fc.getFunName();
	}
	
	public String getUserName(){
		return WUtils.getSelfName();
	}
	
	public String getLocation(){
		if(mActivity instanceof FillActivity){
			return ((FillActivity)mActivity).getLocationDesc();
		}
		Object provider = mActivity == null ? null : mActivity.getIdTag(WaterMarkFillActivityLocationProvider.class.getName());
		if(provider instanceof WaterMarkFillActivityLocationProvider){
			return ((WaterMarkFillActivityLocationProvider)provider).getLocation();
		}
		return null;
	}
}
