/*
 * Exposes a native method to web pages that opens the shop inspection fill screen. The page passes
 * a JSON string whose id, time, cli_id and uid become the fill bundle, along with a patrol setting
 * id. Any missing key or malformed JSON raises JSONException. The exception is logged and a
 * parameter-error toast is shown instead of launching.
 */
package com.garbenor.waiqing.ui.shopinspection.plugin;

import android.os.Bundle;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.web.WebNativeMethodAnnotation;
import com.garbenor.core.ToastManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.shopinspection.ShopInspectionFillActivity;
import com.garbenor.waiqing.ui.shopinspection.ShopInspectionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopInspectionBaseCustomJSFunPlugin extends BaseCustomJSFunPlugin{
	
	@WebNativeMethodAnnotation(moduleName = "巡店",funName = "xb_wq_activity_shopinspection")
	public void launchShopInspectionFillActivity(String params){
		try {
			JSONObject jobj = new JSONObject(params);
			Bundle bundle = ShopInspectionUtils.buildFillBundle(null, 
					jobj.getString("id"), 
					jobj.getLong("time"), 
					jobj.getString("cli_id"), 
					jobj.getString("uid"));
			bundle.putString("patrol_setting_id", jobj.getString("patro_setting_id"));
			SystemUtils.launchActivity(mActivity, ShopInspectionFillActivity.class, bundle);
		} catch (JSONException e) {
			e.printStackTrace();
			ToastManager.getInstance().show(R.string.web_params_error);
		}
	}
	
}
