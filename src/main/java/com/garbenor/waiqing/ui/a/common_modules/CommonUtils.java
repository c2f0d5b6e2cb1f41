package com.garbenor.waiqing.ui.a.common_modules;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.SaveOtherInfoFieldsItem;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Helpers the list rows of several modules share.
 */
public class CommonUtils {

	/**
	 * The address of a record's location as a row shows it: trimmed, without the country the
	 * geocoder puts before it.
	 */
	public static String getLocationWithoutCountry(String location){
		if(location == null){
			return "";
		}
		String s = location.trim();
		if(s.startsWith("中国")){
			s = s.substring(2);
		}
		return s;
	}
	
	/**
	 * Shows a record's location on its row, or hides the view when the record has none.
	 */
	public static void setLocation(TextView tv, String location){
		String s = getLocationWithoutCountry(location);
		if(TextUtils.isEmpty(s)){
			tv.setVisibility(View.GONE);
		}else{
			tv.setVisibility(View.VISIBLE);
			tv.setText(s);
		}
	}
	
	/**
	 * The request values of the company's goods picture setting (/more/setting/get, setting "4").
	 */
	public static HashMap<String, String> buildGoodsPicComSettingParams(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "4");
		return params;
	}
	
	/**
	 * Whether a company setting (by its type) is on in the answer of /more/setting/get: its data
	 * holds each asked setting's value, "1" when on.
	 */
	public static boolean getComSetting(JSONObject object, String type){
		JSONObject data = object == null ? null : object.optJSONObject("data");
		return data != null && "1".equals(data.optString(type));
	}
	
	/**
	 * Keeps values handed back to a form (e.g. by the order's confirm screen) in the form, so they
	 * go with its values again (after those the form builds itself); the values kept before go.
	 */
	public static void updateSaveOtherInfo(FillActivity activity, HashMap<String, String> values){
		if(values == null){
			return;
		}
		new SaveOtherInfoFieldsItem("save_other_info")
			.setDataContext(new Propertys(values), false)
			.buildFillItem(activity, null);
	}
}
