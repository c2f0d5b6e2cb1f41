/*
 * Event runner that fetches the inspection module names for a patrol type from
 * /patrol/set/modules.
 */
package com.garbenor.waiqing.ui.shopinspection;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonParseUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GetModulesRunner extends SimpleGetListRunner{

	public GetModulesRunner(String eventcode, Class<?> cls) {
		super(eventcode, cls);
	}

	@Override
	public void onEventRun(Event event) throws Exception {
		// Expects the patrol type string at parameter index 0 and a Map of extra request values
		// among the parameters; the parsed "modules" string list becomes the event's return value.
		String pat_type = (String) event.getParamAtIndex(0);
		@SuppressWarnings("unchecked")
		RequestParams params = new RequestParams(event.findParam(Map.class));
		params.add("pat_type", pat_type);
		
		JSONObject json = doPost(event, "/patrol/set/modules", params);
		
		List<String> listModules = JsonParseUtils.parseStringArray(json, "modules");
		
		event.addReturnParam(listModules);
		event.setSuccess(true);
	}

}
