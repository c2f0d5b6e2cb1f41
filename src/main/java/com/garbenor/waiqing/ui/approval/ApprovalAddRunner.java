package com.garbenor.waiqing.ui.approval;

import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleItemBaseRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.Propertys;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Submits (adds or modifies) a request that goes through approval: posts the event's form values
 * (a Propertys, or a HashMap) to the url and returns the stored request read into mItemClass, then the response
 * json.
 */
public class ApprovalAddRunner extends SimpleItemBaseRunner {

	public ApprovalAddRunner(String url, Class<?> itemClass) {
		super(url, itemClass);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		HashMap<String, String> values = event.findParam(HashMap.class);
		// the fill screens hand their values as built by the fill providers (Propertys)
		Propertys p = event.findParam(Propertys.class);
		if (values == null && p != null) {
			values = p.toMap();
		}
		RequestParams params = values == null ? new RequestParams() : new RequestParams(values);
		JSONObject jo = doPost(event, mUrl, params);
		event.addReturnParam(JsonParseUtils.buildObject(mItemClass, jo));
		event.addReturnParam(jo);
		event.setSuccess(true);
	}
}
