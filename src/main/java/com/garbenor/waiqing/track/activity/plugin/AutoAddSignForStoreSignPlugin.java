/*
 * Listens for /Patrol/Sign events from the time it is attached to a fill screen until it is
 * destroyed. When such an event succeeds, was sent with type "1" and returned JSON, it pushes
 * /drivingreimbursement/sign/add. That event carries the returned id as data_id plus the record_id
 * and data_type extras of the host activity's intent.
 */
package com.garbenor.waiqing.track.activity.plugin;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.waiqing.activity.fun.FillActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoAddSignForStoreSignPlugin extends ActivityPlugin<FillActivity> 
		implements EventManager.OnEventListener{

	@Override
	protected void onAttachActivity(FillActivity activity) {
		super.onAttachActivity(activity);
		AndroidEventManager.getInstance().addEventListener("/Patrol/Sign",
			  this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndroidEventManager.getInstance().removeEventListener("/Patrol/Sign",
			  this);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		if(event.isEventCode("/Patrol/Sign") && event.isSuccess()){
			HashMap<String, String> param = event.findParam(HashMap.class);
			// The sent parameters are wrapped in RequestParams just to read type back; any other
			// or missing value ends handling here.
			String type = new RequestParams(param).getUrlParams("type");
			if("1".equals(type)){
				JSONObject object = event.findReturnParam(JSONObject.class);
				if(object != null){
					Map<String, String> param1 = new HashMap<String, String>();
					try {
						param1.put("data_id", object.getString("id"));
					} catch (JSONException e) {
						e.printStackTrace();
						// Returning here means no sign event is pushed when the returned JSON has
						// no id.
						return;
					}
					param1.put("record_id", mActivity.getIntent().getStringExtra("record_id"));
					param1.put("data_type", mActivity.getIntent().getStringExtra("data_type"));
					AndroidEventManager.getInstance().pushEvent("/drivingreimbursement/sign/add", param1);
				}
			}
		}
	}
}
