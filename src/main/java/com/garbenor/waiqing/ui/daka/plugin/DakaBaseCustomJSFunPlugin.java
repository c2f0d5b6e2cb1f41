/*
 * Lets a web page open the native check-in record detail screen by calling
 * xb_wq_activity_checkrecord with a JSON string. The method reads a long "time" and a string
 * "uid". Malformed or incomplete input shows a toast instead.
 */
package com.garbenor.waiqing.ui.daka.plugin;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.web.WebNativeMethodAnnotation;
import com.garbenor.core.ToastManager;
import com.garbenor.waiqing.ui.daka.CheckInRecordDetailActivity;
import com.garbenor.waiqing.ui.daka.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DakaBaseCustomJSFunPlugin extends BaseCustomJSFunPlugin {
	
	@WebNativeMethodAnnotation(funName = "xb_wq_activity_checkrecord",moduleName = "打卡")
	public void launchCheckInRecordDetailActivity(String params){
		try {
			JSONObject json = new JSONObject(params);
			// A missing or non-numeric "time", or a missing "uid", throws JSONException, which
			// leads to the toast below.
			CheckInRecordDetailActivity.launch(mActivity,json.getLong("time"),json.getString("uid"));
		} catch (JSONException e) {
			e.printStackTrace();
			ToastManager.getInstance().show(R.string.web_params_error);
		}
	}
}
