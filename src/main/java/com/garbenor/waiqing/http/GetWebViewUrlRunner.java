package com.garbenor.waiqing.http;

import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.loopj.android.http.RequestParams;

import org.apache.http.message.BasicNameValuePair;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Http_GetWebViewUrl: the address of a page of the company's server, from its path (put after the
 * server's base url) and values, or from a full url of that server (WebViewActivity). Answers the
 * url with the values and the common params in its query, and no POST body (a plain GET).
 */
public class GetWebViewUrlRunner extends XHttpRunner {

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		String url = (String) event.getParamAtIndex(0);
		HashMap<String, String> values = event.findParam(HashMap.class);
		RequestParams params = values == null ? new RequestParams() : new RequestParams(values);
		url = addUrlCommonParams(event, url, params);
		StringBuilder sb = new StringBuilder(url);
		String sep = url.contains("?") ? "&" : "?";
		for (BasicNameValuePair p : params.getParamsList()) {
			sb.append(sep).append(URLEncoder.encode(p.getName(), "UTF-8")).append("=")
					.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			sep = "&";
		}
		event.addReturnParam(sb.toString());
		event.addReturnParam(null);
		event.setSuccess(true);
	}
}
