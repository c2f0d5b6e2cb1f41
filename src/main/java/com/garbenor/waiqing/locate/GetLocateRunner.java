package com.garbenor.waiqing.locate;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.URLUtils;

import org.json.JSONObject;

/**
 * Fetches the user's locate settings; returns a LocateInfo.
 */
public class GetLocateRunner extends XHttpRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		JSONObject jo = doPost(event, URLUtils.GetLocateInfo, new RequestParams());
		JSONObject data = jo.optJSONObject("data");
		event.addReturnParam(new LocateInfo(data == null ? jo : data));
		event.setSuccess(true);
	}
}
