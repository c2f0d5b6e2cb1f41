package com.garbenor.waiqing.http;

import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleItemBaseRunner;
import com.garbenor.utils.JsonParseUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Adds a record: posts the fill screen's values (the event's HashMap param) and returns the added
 * record read from the response (when an item class is given), then the response json.
 */
public class SimpleAddRunner extends SimpleItemBaseRunner{

	public SimpleAddRunner(String url, Class<?> itemClass) {
		super(url, itemClass);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		HashMap<String, String> values = event.findParam(HashMap.class);
		JSONObject jo = doPost(event, mUrl, values == null ? new RequestParams() : new RequestParams(values));
		if(mItemClass != null){
			event.addReturnParam(JsonParseUtils.buildObject(mItemClass, jo));
		}
		event.addReturnParam(jo);
		event.setSuccess(true);
	}
}
