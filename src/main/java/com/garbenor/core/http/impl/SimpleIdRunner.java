package com.garbenor.core.http.impl;

import com.garbenor.core.Event;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Posts the event's String param as the id ("id" unless set) with its HashMap param, and returns
 * the response json.
 */
public class SimpleIdRunner extends SimpleBaseRunner {

	private String mIdHttpKey = "id";

	public SimpleIdRunner(String url) {
		super(url);
	}

	public SimpleIdRunner setIdHttpKey(String key) {
		mIdHttpKey = key;
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		HashMap<String, String> values = event.findParam(HashMap.class);
		RequestParams params = values == null ? new RequestParams() : new RequestParams(values);
		String id = event.findParam(String.class);
		if (id != null) {
			params.put(mIdHttpKey, id);
		}
		JSONObject jo = doPost(event, mUrl, params);
		event.addReturnParam(jo);
		event.setSuccess(true);
	}
}
