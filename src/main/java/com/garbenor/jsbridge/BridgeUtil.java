package com.garbenor.jsbridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forms of the data passed between the page and the native side.
 */
public class BridgeUtil {

	/**
	 * The reply handed to a page callback: {"code":code,"data":content} (see JSCallbackData).
	 */
	public static String convertCallback2String(int code, String content) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("code", code);
			jo.put("data", content == null ? "" : content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
}
