package com.garbenor.waiqing.test;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * Takes over a web page's loads: told of each url the page navigates to, and loads a resource itself
 * (params: the posted body, or null), or returns null to leave it to the web view.
 */
public interface WebTrafficIntercepter {

	public void shouldOverrideUrlLoading(WebView view, String url);

	public WebResourceResponse shouldInterceptRequest(WebView view, String url, String params);
}
