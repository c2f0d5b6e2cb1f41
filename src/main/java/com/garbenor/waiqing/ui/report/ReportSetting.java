package com.garbenor.waiqing.ui.report;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ui.a.common_modules.CommonUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The company's report settings a report screen loaded (ReportSettingGetActivityPlugin, from
 * /more/setting/get): "1" payments (collection) on orders, "3" the delivery of orders.
 */
public class ReportSetting {
	
	static final String Event_Get = "/more/setting/get";
	
	private static final String Tag_Setting = "report_setting";
	
	/**
	 * Whether the setting is on; false before the settings came.
	 */
	public static boolean isSettingOn(BaseActivity activity, String type){
		return CommonUtils.getComSetting((JSONObject)activity.getIdTag(Tag_Setting), type);
	}
	
	static HashMap<String, String> buildParams(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "1,3");
		return params;
	}
	
	static void setSettings(BaseActivity activity, JSONObject answer){
		activity.setIdTag(Tag_Setting, answer);
	}
}
