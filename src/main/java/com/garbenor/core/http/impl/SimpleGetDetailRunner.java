package com.garbenor.core.http.impl;

import com.garbenor.core.Event;
import com.garbenor.utils.JsonParseUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Posts the event's HashMap param (and its String param as the id) and returns the response read
 * into one mItemClass, then the response json.
 */
public class SimpleGetDetailRunner extends SimpleItemBaseRunner {

	private String mIdHttpKey = "id";

	public SimpleGetDetailRunner(String url, Class<?> itemClass) {
		super(url, itemClass);
	}

	/**
	 * The http name of the id (the event's String param), "id" unless set.
	 */
	public SimpleGetDetailRunner setIdHttpKey(String key) {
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
		event.addReturnParam(JsonParseUtils.buildObject(mItemClass, jo));
		event.addReturnParam(jo);
		event.setSuccess(true);
	}
}
