package com.garbenor.waiqing.http;

import com.garbenor.utils.JsonParseUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Posts the edited values to the url and answers the edited item, built as the item class from
 * the reply or, when the reply doesn't hold the item, from the values posted (and what the reply
 * adds beside them).
 */
public class SimpleModifyRunner extends SimpleAddRunner {

	private boolean mModifyItemFromParam;

	public SimpleModifyRunner(String url, Class<?> itemClass) {
		super(url, itemClass);
	}

	public SimpleModifyRunner setModifyItemFromParam(boolean fromParam) {
		mModifyItemFromParam = fromParam;
		return this;
	}

	@Override
	protected Object onBuildItem(HashMap<String, String> params, JSONObject reply) {
		if (!mModifyItemFromParam) {
			return super.onBuildItem(params, reply);
		}
		JSONObject jo = new JSONObject();
		try {
			if (params != null) {
				for (String key : params.keySet()) {
					jo.put(key, params.get(key));
				}
			}
			if (reply != null) {
				for (Iterator<String> it = reply.keys(); it.hasNext();) {
					String key = it.next();
					if (!jo.has(key)) {
						jo.put(key, reply.get(key));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return JsonParseUtils.buildObject(mItemClass, jo);
	}
}
