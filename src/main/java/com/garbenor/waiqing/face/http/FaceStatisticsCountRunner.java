/*
 * Fetches the face-recognition management index with page_type 2 and returns two counts from its
 * "statistics" object, no_enter_count then wait_approve_count, each 0 when absent.
 */
package com.garbenor.waiqing.face.http;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FaceStatisticsCountRunner extends XHttpRunner{

	@Override
	public void onEventRun(Event event) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("page_type", "2");
		JSONObject jobj = doPost(event,"/facerecognition/manage/index", new RequestParams(params));
		// Without a statistics object no params are added and success is left unset, so callers
		// must check isSuccess before reading.
		if(jobj.has("statistics")){
			jobj = jobj.getJSONObject("statistics");
			event.addReturnParam(jobj.optInt("no_enter_count"));
			event.addReturnParam(jobj.optInt("wait_approve_count"));
			event.setSuccess(true);
		}
	}

}
