/*
 * Lets a web page open the native client detail screen by calling xb_wq_activity_clientdetail with
 * a JSON string. The method reads "id" and passes it on together with fixed values. Bad input
 * shows a toast instead of opening anything.
 */
package com.garbenor.waiqing.ui.clientmanage.plugin;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.web.WebNativeMethodAnnotation;
import com.garbenor.core.ToastManager;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.common_module.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientManageBaseCustomJSFunPlugin extends BaseCustomJSFunPlugin {
	
	@WebNativeMethodAnnotation(funName = "xb_wq_activity_clientdetail",moduleName = "客户管理")
	public void launchClientManageDetailActivity(String params){
		try {
			JSONObject json = new JSONObject(params);
			// getString throws JSONException when "id" is absent, so a missing id follows the same
			// toast path as malformed JSON.
			ClientManageUtils.launchDetailActivity(mActivity, "9",json.getString("id"),"");
		} catch (JSONException e) {
			e.printStackTrace();
			ToastManager.getInstance().show(R.string.web_params_error);
		}
	}
	
}
