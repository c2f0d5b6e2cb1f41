package com.garbenor.core.http;

import com.garbenor.core.Event;

/**
 * Does the network work of XHttpRunner: returns the response text of a post or get (empty when
 * there was none; a transport failure is set on the event), and downloads a url into a file
 * (setting the event's success or failure).
 */
public interface XHttpProvider {
	public String post(XHttpProviderParams params);

	public String get(XHttpProviderParams params);

	public void download(Event event, String url, String dest);
}
