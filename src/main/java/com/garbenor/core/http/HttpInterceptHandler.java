package com.garbenor.core.http;

import com.garbenor.core.Event;
import com.garbenor.core.module.AppBaseListener;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * A manager asked before a request goes out: it may change the params, or answer the request
 * itself (a non-null json is taken as the response).
 */
public interface HttpInterceptHandler extends AppBaseListener {
	public JSONObject onInterceptHandleHttp(XHttpRunner runner, Event event, String url, RequestParams params) throws Exception;
}
