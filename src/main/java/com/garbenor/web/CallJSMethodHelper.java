/*
 * Forwards native events to page-side JavaScript handlers on a bridge web view, passing the
 * parameter string unchanged. Each call is skipped when the view is null, and the empty callbacks
 * ignore any reply from JavaScript.
 */
package com.garbenor.web;

import com.garbenor.jsbridge.BridgeWebView;
import com.garbenor.jsbridge.CallBackFunction;

public class CallJSMethodHelper implements IJsMethod{
	
	private BridgeWebView mWebView;
	
	public CallJSMethodHelper(BridgeWebView webview) {
		this.mWebView = webview;
	}

	@Override
	public void printSuccess(String paramters) {
		if (mWebView != null)
			mWebView.callHandler("printSuccessCallback", paramters, new CallBackFunction() {
				
				@Override
				public void onCallBack(String data) {
				}
			});
	}

	@Override
	public void closeJsWindow(String paramters) {
		if (mWebView != null)
			mWebView.callHandler("androidCloseWindow", paramters, new CallBackFunction() {
				
				@Override
				public void onCallBack(String data) {
				}
			});
	}
}
