/*
 * Fetches the user's vacation and leave settings from the server whenever the host activity
 * resumes and stores them in shared preferences. A runner for the event code is registered once
 * after creation. Each resume pushes the event with no arguments. A successful result's JSON is
 * then passed to saveVacationInfo, which other code can also call directly.
 */
package com.garbenor.waiqing.ui.approval;

import android.os.Bundle;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.waiqing.ui.approval.rest.RestFillActivity;

import org.json.JSONObject;

public class GetVacationInfoPlugin extends ActivityPlugin<BaseActivity> implements BaseActivity.OnActivityEventEndPlugin{

	static public final String sEventCode = "/vacation/manage/userInfo";
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Registration happens here so a runner exists before the first push in onResume.
		AndroidEventManager.getInstance().registerEventRunner(sEventCode,new RestFillActivity.GetRunner(sEventCode));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The fetch repeats on every resume and shows no progress indicator, so the stored values
		// follow the server each time the screen returns.
		mActivity.pushEventNoProgress(sEventCode,new Object[0]);
	}

	@Override
	public void onActivityEventEnd(Event event) {
		if(event.isEventCode(sEventCode) && event.isSuccess()){
			try{
				saveVacationInfo(event.findReturnParam(JSONObject.class));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Any missing nested object or unparsable number throws inside the try. The exception is
	 * logged and the method returns.
	 */
	static public void saveVacationInfo(JSONObject jobj){
		try {
			JSONObject jInfo = jobj.optJSONObject("info");
			JSONObject jSetting = jobj.optJSONObject("setting");
			JSONObject jOtLeaveInfo = jSetting.optJSONObject("otleave_info");
			JSONObject jAnnualInfo = jSetting.optJSONObject("annual_info");
			int annualHour = jAnnualInfo.optInt("hour");
			String validDate = jInfo.optString("annual_leave_valid");
			String annualLeaveDay = jInfo.optString("annual_leave");
			String is_annual = jSetting.optString("is_annual");
			// An empty or non-numeric ot_leave throws here, before any value is written.
			int otLeave = Integer.parseInt(jInfo.optString("ot_leave"));
			int hour = jOtLeaveInfo.optInt("hour");
			String is_otleave = jSetting.optString("is_otleave");
		
			// Writes begin only after every read above has succeeded, so a failed parse leaves all
			// seven keys unchanged.
			SharedPreferenceDefine.setStringValue("annual_leave_valid", validDate);
			SharedPreferenceDefine.setStringValue("annual_leave", annualLeaveDay);
			SharedPreferenceDefine.setStringValue("is_annual", is_annual);
			SharedPreferenceDefine.setIntValue("ot_leave", otLeave);
			SharedPreferenceDefine.setIntValue("hour", hour);
			SharedPreferenceDefine.setStringValue("is_otleave", is_otleave);
			SharedPreferenceDefine.setIntValue("annualHour", annualHour);
			
			// A missing leave_submit_limit object fails only this last block; the seven values
			// above are already stored.
			JSONObject submitLimit=jobj.optJSONObject("leave_submit_limit");
			String submitLimitSwitch=submitLimit.optString("switch");
			int submitLimitHour=submitLimit.optInt("hour");
			SharedPreferenceDefine.setStringValue("submitLimitSwitch", submitLimitSwitch);
			SharedPreferenceDefine.setIntValue("submitLimitHour", submitLimitHour);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
