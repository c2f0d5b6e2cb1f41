package com.garbenor.waiqing.ui.a.plan;

import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.utils.JsonParseUtils;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks which days of the month (start_time..end_time of the event's values) have a plan; returns
 * them as a HasPlan.
 */
public class GetHasPlanHttpRunner extends XHttpRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		@SuppressWarnings("unchecked")
		HashMap<String, String> values = event.findParam(HashMap.class);
		JSONObject json = doPost(event, event.getStringCode(), new RequestParams(values));
		event.addReturnParam(JsonParseUtils.buildObject(HasPlan.class, json));
		event.setSuccess(true);
	}
}
