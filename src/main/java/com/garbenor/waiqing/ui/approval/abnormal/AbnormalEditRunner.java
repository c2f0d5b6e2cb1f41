package com.garbenor.waiqing.ui.approval.abnormal;

import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.utils.JsonParseUtils;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Loads an abnormal request by its id (or by the punch's presence_id, setIdHttpKey) and returns
 * it read from the response's sub-object (setSubJsonKey, the whole response when unset or
 * absent), then the response json.
 */
public class AbnormalEditRunner extends SimpleGetDetailRunner {

	private String mIdHttpKey = "id";
	private String mSubJsonKey;

	public AbnormalEditRunner(String url, Class<?> itemClass) {
		super(url, itemClass);
	}

	@Override
	public AbnormalEditRunner setIdHttpKey(String key) {
		super.setIdHttpKey(key);
		mIdHttpKey = key;
		return this;
	}

	public AbnormalEditRunner setSubJsonKey(String key) {
		mSubJsonKey = key;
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
		JSONObject item = mSubJsonKey == null ? null : jo.optJSONObject(mSubJsonKey);
		event.addReturnParam(JsonParseUtils.buildObject(mItemClass, item == null ? jo : item));
		event.addReturnParam(jo);
		event.setSuccess(true);
	}
}
