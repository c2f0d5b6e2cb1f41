package com.garbenor.waiqing.http;

import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.model.Auth;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * The user's rights in a function (HTTP_GetAuth, HTTP_GetAllAuth; the event's param is the fun
 * id): returns the Auth and the answer's JSONObject (with the function's other switches).
 */
public class GetAuthRunner extends XHttpRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		RequestParams params = new RequestParams();
		params.put("fun_id", (String) event.getParamAtIndex(0));
		JSONObject jo = doPost(event, URLUtils.Auth, params);
		JSONObject data = jo.optJSONObject("data");
		if (data == null) {
			data = jo;
		}
		event.addReturnParam(new Auth(data));
		event.addReturnParam(data);
		event.setSuccess(true);
	}
}
