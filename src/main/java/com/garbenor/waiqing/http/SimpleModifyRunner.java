package com.garbenor.waiqing.http;

import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleItemBaseRunner;
import com.garbenor.utils.JsonParseUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Modifies a record: posts the fill screen's values (the event's HashMap param) and returns the
 * modified record, read from the response or, with setModifyItemFromParam(true), from the posted
 * values themselves (for servers that answer no record), then the response json.
 */
public class SimpleModifyRunner extends SimpleItemBaseRunner{
	
	private boolean mModifyItemFromParam;

	public SimpleModifyRunner(String url, Class<?> itemClass) {
		super(url, itemClass);
	}
	
	public SimpleModifyRunner setModifyItemFromParam(boolean fromParam){
		mModifyItemFromParam = fromParam;
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		HashMap<String, String> values = event.findParam(HashMap.class);
		JSONObject jo = doPost(event, mUrl, values == null ? new RequestParams() : new RequestParams(values));
		if(mItemClass != null){
			JSONObject source = mModifyItemFromParam && values != null ? new JSONObject(values) : jo;
			event.addReturnParam(JsonParseUtils.buildObject(mItemClass, source));
		}
		event.addReturnParam(jo);
		event.setSuccess(true);
	}
}
