package com.garbenor.waiqing.http;

import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.model.UserDetail;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * A user's card (HTTP_GetUserDetail; the event's param is the user id) from the user's info.
 */
public class GetUserDetailRunner extends XHttpRunner {

	@Override
	public void onEventRun(Event event) throws Exception {
		RequestParams params = new RequestParams();
		params.put("user_id", String.valueOf(event.getParamAtIndex(0)));
		JSONObject jo = doPost(event, URLUtils.UserDetail, params);
		JSONObject data = jo.optJSONObject("data");
		event.addReturnParam(new UserDetail(data == null ? jo : data));
		event.setSuccess(true);
	}
}
