package com.garbenor.core.http;

import com.garbenor.core.Event;
import com.garbenor.core.module.AppBaseListener;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * A manager told of every response the server gave.
 */
public interface HttpResultHandler extends AppBaseListener {
	public void onHandleHttpResult(Event event, String url, RequestParams params, String jsonString, JSONObject joResult);
}
