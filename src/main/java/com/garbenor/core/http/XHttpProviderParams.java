package com.garbenor.core.http;

import com.garbenor.core.Event;
import com.loopj.android.http.RequestParams;

/**
 * One request: the event it is made for, the url as asked for, the full url it goes to and its
 * parameters.
 */
public class XHttpProviderParams {

	/**
	 * Sends https urls over plain http (a test switch).
	 */
	public static boolean ForceHttp = false;

	public final Event			event;
	public final String			url;
	public final String			fixUrl;
	public final RequestParams	requestParams;

	public XHttpProviderParams(Event event, String url, String fixUrl, RequestParams requestParams) {
		this.event = event;
		this.url = url;
		this.fixUrl = fixUrl;
		this.requestParams = requestParams;
	}
}
