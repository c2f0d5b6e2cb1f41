package com.garbenor.waiqing.locate;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbenor.core.XApplication;

import org.json.JSONObject;

/**
 * Keeps the last best reported location, the baseline of the next choice.
 */
public class LocateDB {

	private static SharedPreferences prefs(){
		return XApplication.getApplication().getSharedPreferences("locate_db", Context.MODE_PRIVATE);
	}

	public static LocateService.LocationInfo findLastBestLocation(){
		String value = prefs().getString("last_best", null);
		if(value == null){
			return null;
		}
		try {
			return LocateService.LocationInfo.fromJSONObject(new JSONObject(value));
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveBestLocation(LocateService.LocationInfo info){
		try {
			prefs().edit().putString("last_best", info.toJSONObject().toString()).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
