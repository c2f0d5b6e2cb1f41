/*
 * When an event on the fill screen finishes successfully, takes the id from the event's returned
 * JSON and pushes a /drivingreimbursement/sign/add event with it as data_id. That event also
 * carries the record_id and data_type extras from the intent that launched the host activity.
 */
package com.garbenor.waiqing.track.activity.plugin;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.waiqing.activity.fun.FillActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoAddSignForBaiFangPlugin extends ActivityPlugin<FillActivity> 
		implements BaseActivity.OnActivityEventSuccessFinishPlugin{

	@Override
	public void onSuccessEventFinish(Event event) {
		JSONObject object = event.findReturnParam(JSONObject.class);
		try {
			Map<String, String> param = new HashMap<String, String>();
			// A missing "id" in the returned JSON skips the push.
			param.put("data_id", object.getString("id"));
			// Both extras are copied as-is; if one is absent from the intent, getStringExtra gives
			// null and null is stored in the map.
			param.put("record_id", mActivity.getIntent().getStringExtra("record_id"));
			param.put("data_type", mActivity.getIntent().getStringExtra("data_type"));
			AndroidEventManager.getInstance().pushEvent("/drivingreimbursement/sign/add", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
