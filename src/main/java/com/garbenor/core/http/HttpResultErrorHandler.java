package com.garbenor.core.http;

import com.garbenor.core.Event;
import com.garbenor.core.module.AppBaseListener;
import com.loopj.android.http.RequestParams;

/**
 * A manager told of every failed request: the url, params, the response text (may be empty) and
 * the exception the request fails with.
 */
public interface HttpResultErrorHandler extends AppBaseListener {
	public void onHandleHttpResultError(Event event, String url, RequestParams params, String result, Exception e);
}
