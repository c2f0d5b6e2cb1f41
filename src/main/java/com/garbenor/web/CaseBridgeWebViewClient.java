/*
 * Bridge web view client that ties an optional progress bar to page loading. The bar is shown when
 * a page starts and hidden when it finishes. Until setProgressBar is called, both hooks do
 * nothing, and URL override handling is left to the base class.
 */
package com.garbenor.web;

import android.graphics.Bitmap;
import android.view.View;

import com.tencent.smtt.sdk.WebView;
import com.garbenor.jsbridge.BridgeWebView;
import com.garbenor.jsbridge.BridgeWebViewClient;

public class CaseBridgeWebViewClient  extends BridgeWebViewClient {

	private WebProgress mProgressBar;
	
	public CaseBridgeWebViewClient(BridgeWebView webView) {
		super(webView);
	}
	
	@Override
	protected boolean onCustomShouldOverrideUrlLoading(String url) {
		return super.onCustomShouldOverrideUrlLoading(url);
	}
	
	@Override
	protected void onCustomPageFinishd(WebView view, String url) {
		if(mProgressBar != null){
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onCustomPageStart(WebView view, String url, Bitmap favicon) {
		if(mProgressBar != null){
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void setProgressBar(WebProgress progress){
		mProgressBar = progress;
	}

}
