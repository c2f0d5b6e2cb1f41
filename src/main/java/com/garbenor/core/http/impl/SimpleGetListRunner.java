package com.garbenor.core.http.impl;

import com.garbenor.core.Event;
import com.garbenor.utils.JsonParseUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Posts the event's HashMap param (and the offset of the next page, when the event carries the
 * pagination of the page before) and returns the list of mItemClass read from the response's
 * array (key "list" unless set), then the page's HttpPageParam ("offset", "hasmore").
 */
public class SimpleGetListRunner extends SimpleItemBaseRunner {

	private String mJsonListKey = "list";

	public SimpleGetListRunner(String url, Class<?> itemClass) {
		super(url, itemClass);
	}

	public SimpleGetListRunner jsonListKey(String key) {
		mJsonListKey = key;
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		HashMap<String, String> values = event.findParam(HashMap.class);
		RequestParams params = values == null ? new RequestParams() : new RequestParams(values);
		addOffset(params, event);
		JSONObject jo = doPost(event, mUrl, params);
		event.addReturnParam(JsonParseUtils.parseArrays(jo, mJsonListKey, mItemClass));
		event.addReturnParam(new HttpPageParam(jo));
		event.setSuccess(true);
	}
}
