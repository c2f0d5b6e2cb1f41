package com.garbenor.waiqing.ui.offline;

import com.garbenor.core.Event;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Answers a request of offline mode from the data kept on the phone, in place of the server.
 * funId is the function the request is made for (the parent function when there is one).
 */
public interface OfflineHttpProvider {
	public JSONObject onHandleEvent(String funId, Event event, String url, RequestParams rp) throws Exception;
}
