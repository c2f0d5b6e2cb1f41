package com.garbenor.waiqing.ui.report.order;

import android.app.Activity;
import android.content.Intent;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.DataContext;

import java.util.HashMap;

/**
 * The delivery of an order from its detail: who was chosen on the deliver screen
 * (OrderUtils.launchOrderDeliverActivity) is sent as the order's delivery person
 * (/distribution/deliveryup/deliverygoods: the order's id and delivery_id), and the detail is
 * loaded again when it is done.
 */
public class OrderDetailModifyDeliverPlugin extends ActivityPlugin<BaseActivity>{
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		AndroidEventManager.getInstance().registerEventRunner("/distribution/deliveryup/deliverygoods", 
				new SimpleRunner("/distribution/deliveryup/deliverygoods"));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == OrderUtils.RequestCode_Deliver && resultCode == Activity.RESULT_OK && data != null){
			DataContext dc = (DataContext)data.getSerializableExtra("result");
			if(dc != null){
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("id", data.getStringExtra("order_id"));
				params.put("delivery_id", dc.getId());
				mActivity.pushEvent("/distribution/deliveryup/deliverygoods", params);
			}
		}
	}
}
