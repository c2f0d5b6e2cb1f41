package com.garbenor.jsbridge;

import android.graphics.Bitmap;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * The client of a BridgeWebView: puts the bridge script into every loaded page. Subclasses hook
 * in through the onCustom methods.
 */
public class BridgeWebViewClient extends WebViewClient {

	protected BridgeWebView mWebView;

	public BridgeWebViewClient(BridgeWebView webView) {
		mWebView = webView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return onCustomShouldOverrideUrlLoading(url);
	}

	/**
	 * True when the url is handled here instead of being loaded; by default every url loads.
	 */
	protected boolean onCustomShouldOverrideUrlLoading(String url) {
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		onCustomPageStart(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (mWebView != null) {
			mWebView.injectBridge();
		}
		onCustomPageFinishd(view, url);
	}

	protected void onCustomPageStart(WebView view, String url, Bitmap favicon) {
	}

	protected void onCustomPageFinishd(WebView view, String url) {
	}
}
