package com.garbenor.core.http.impl;

import com.garbenor.core.Event;
import com.garbenor.utils.JsonParseUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Posts the event's HashMap param (and the offset of the next page, when the event carries the
 * pagination of the page before). Returns, in this order: the list of mItemClass read from the
 * response's array (key "list" unless set), the lists asked for with addListItemClass, the
 * objects asked for with addItemClass, the page's HttpPageParam ("offset", "hasmore") and the
 * response json. T: the type of the list's items (some callers name it).
 */
public class SimpleGetListRunner<T> extends SimpleItemBaseRunner {

	private String	mJsonListKey = "list";
	private boolean	mUseJsonStreamer;

	public SimpleGetListRunner(String url, Class<?> itemClass) {
		super(url, itemClass);
	}

	public SimpleGetListRunner<T> jsonListKey(String key) {
		mJsonListKey = key;
		return this;
	}

	/**
	 * Sends the params as a json body.
	 */
	public SimpleGetListRunner<T> setUseJsonStreamer() {
		mUseJsonStreamer = true;
		return this;
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		request(buildParams(event), event);
	}

	/**
	 * The event's HashMap param with the next page's offset (subclasses add their own values).
	 */
	@SuppressWarnings("unchecked")
	protected RequestParams buildParams(Event event) {
		HashMap<String, String> values = event.findParam(HashMap.class);
		RequestParams params = values == null ? new RequestParams() : new RequestParams(values);
		params.setUseJsonStreamer(mUseJsonStreamer);
		addOffset(params, event);
		return params;
	}

	public void request(RequestParams params, Event event) throws Exception {
		event.setSuccess(onHandleReturnParam(event, doPost(event, mUrl, params)));
	}

	protected boolean onHandleReturnParam(Event event, JSONObject jo) throws Exception {
		event.addReturnParam(JsonParseUtils.parseArrays(jo, mJsonListKey, mItemClass));
		for (int i = 0; i < mListItemKeys.size(); i++) {
			event.addReturnParam(JsonParseUtils.parseArrays(jo, mListItemKeys.get(i), mListItemClasses.get(i)));
		}
		for (Class<?> cls : mItemClasses) {
			event.addReturnParam(JsonParseUtils.buildObject(cls, jo));
		}
		event.addReturnParam(new HttpPageParam(jo));
		event.addReturnParam(jo);
		return true;
	}
}
