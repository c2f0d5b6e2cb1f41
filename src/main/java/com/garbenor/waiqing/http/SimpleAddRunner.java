package com.garbenor.waiqing.http;

import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleBaseRunner;
import com.garbenor.utils.JsonParseUtils;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Posts the event's values (a HashMap) to the url and answers the added item, built as the item
 * class from the reply (none without a class, so lists refresh instead), then the reply.
 */
public class SimpleAddRunner extends SimpleBaseRunner {

	protected final Class<?> mItemClass;

	public SimpleAddRunner(String url, Class<?> itemClass) {
		super(url);
		mItemClass = itemClass;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		HashMap<String, String> params = event.findParam(HashMap.class);
		JSONObject jo = doPost(event, mUrl, new RequestParams(params));
		Object item = onBuildItem(params, jo);
		if (item != null) {
			event.addReturnParam(item);
		}
		event.addReturnParam(jo);
		event.setSuccess(true);
	}

	protected Object onBuildItem(HashMap<String, String> params, JSONObject reply) {
		return JsonParseUtils.buildObject(mItemClass, reply);
	}
}
