package com.garbenor.core.http;

import com.garbenor.core.Event;
import com.garbenor.core.module.AppBaseListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

/**
 * A manager that builds the http client for a request (null: the default client).
 */
public interface HttpClientProvider extends AppBaseListener {
	public AsyncHttpClient buildHttpClient(Event event, String url, String fixUrl, RequestParams params);
}
