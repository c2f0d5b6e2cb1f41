/*
 * Turns the fill screen's submit into two steps: submit opens an order confirmation screen with
 * the entered values, and the fill screen closes with RESULT_OK once an order add or order edit
 * event succeeds. The constructor attaches the plugin, reserves a request code and relabels the
 * submit button. onExecuteSubmit launches the confirmation, and onActivityResult copies its
 * returned values back into the form.
 */
package com.garbenor.waiqing.ui.report.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.common_modules.CommonUtils;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

public class OrderConfirmSubmitExecutor extends ActivityPlugin<FillActivity> implements FillActivity.SubmitExecutor{

	/**
	 * Request code reserved from the activity, so the confirmation result can be told apart from
	 * other results the screen receives.
	 */
	private int mRequestCodeConfirm;
	
	public OrderConfirmSubmitExecutor(FillActivity activity) {
		activity.registerPlugin(this);
		
		mRequestCodeConfirm = activity.generateRequestCode();
		
		activity.getFillSubmitButtonInterface().setText(R.string.next_step);
		
		// One handler serves both order event codes; a failed event leaves the screen open.
		BaseActivity.ActivityEventHandler aeh = new BaseActivity.ActivityEventHandler() {
			
			@Override
			public void onHandleEventEnd(Event event, BaseActivity ba) {
				if(event.isSuccess()){
					ba.setResult(Activity.RESULT_OK);
					ba.finish();
				}
			}
		};
		activity.registerActivityEventHandlerEx("/reportups/orderadd", aeh);
		activity.registerActivityEventHandlerEx("/reportedit/ordercfyedit", aeh);
	}

	@Override
	public boolean onExecuteSubmit(FillActivity activity) {
		// Values are collected with custom-field building switched off, then parsed through
		// Propertys into an OrderCfy item that is handed to the confirmation screen.
		activity.setIsBuildOfflineCustomFields(false);
		HashMap<String, String> values = activity.buildOfflineHttpValues();
		Propertys p = new Propertys(values);
		try {
			BaseItem item = (BaseItem) JsonParseUtils.buildObject(OrderCfy.class, p.getJSONObject());
			Bundle bundle = WUtils.buildDetailBundle(item);
			bundle.putBoolean("is_modify", activity.isModify());
			bundle.putString("patrol_setting_id", activity.getIntent().getStringExtra("patrol_setting_id"));
			SystemUtils.launchActivityForResult(activity, OrderConfirmActivity.class, bundle, mRequestCodeConfirm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true even when parsing or launching throws, since the exception is only printed.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == mRequestCodeConfirm){
			if(resultCode == Activity.RESULT_OK){
				@SuppressWarnings("unchecked")
				HashMap<String, String> hmValues = (HashMap<String, String>) data.getSerializableExtra("result");
				CommonUtils.updateSaveOtherInfo(mActivity, hmValues);
				FieldsItem fi = mActivity.getFieldsItem("error_info");
				if(fi != null){
					fi.updateFieldsItemValue(mActivity, new Propertys(hmValues));
				}
			}
		}
	}

}
