/*
 * Configures the screen's WebView and, after the screen's own setup, installs a wrapping client.
 * The wrapper decides link loading in order: app-level WebUrlOverridePlugin managers, then tel:,
 * sms: and mailto: links, then the delegate. Its other callbacks go to the delegate when one is
 * set.
 */
package com.garbenor.waiqing.ui.a.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;

/**
 * Sets up a screen's WebView (scripts, storage, zoom) and puts its own client in front of the
 * screen's: links the app's WebUrlOverridePlugins handle are not loaded, tel:, sms: and mailto:
 * links open the phone's apps (tel: only while handled), and everything else goes on to the
 * delegate client.
 */
public class WebViewActivityPlugin extends ActivityPlugin<BaseActivity>{

	private WebView mWebView;
	private WebViewClient mDelegate;
	/**
	 * True by default. When false, tel: links skip the phone app and go to the delegate like any
	 * other link.
	 */
	private boolean mHandleTelUrl = true;
	
	public WebViewActivityPlugin(WebView webView){
		mWebView = webView;
	}
	
	public void setWebViewClientDelegate(WebViewClient client){
		mDelegate = client;
	}
	
	public void setHandleTelUrl(boolean handle){
		mHandleTelUrl = handle;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
	}
	
	/**
	 * Runs after the screen set its own client in onCreate, so this client wraps it.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Installing the wrapper here replaces whatever client the screen set. That client reaches
		// the wrapper only through setWebViewClientDelegate.
		mWebView.setWebViewClient(mClient);
	}
	
	public boolean overrideUrlLoading(String url){
		// The first manager that returns true ends the search, and the later managers are not
		// asked.
		for(WebUrlOverridePlugin plugin : XApplication.getManagers(WebUrlOverridePlugin.class)){
			if(plugin.onOverrideUrlLoading(mActivity, url)){
				return true;
			}
		}
		// The prefix checks are case sensitive, so "TEL:" goes to the delegate.
		if(url.startsWith("tel:")){
			if(mHandleTelUrl){
				return startView(url);
			}
		}else if(url.startsWith("sms:") || url.startsWith("mailto:")){
			return startView(url);
		}
		// Without a delegate this returns false, and the WebView loads the link itself.
		return mDelegate != null && mDelegate.shouldOverrideUrlLoading(mWebView, url);
	}
	
	private boolean startView(String url){
		try{
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}catch(Exception e){
			e.printStackTrace();
		}
		// Returns true even when starting the activity threw, so the page does not try to load a
		// tel:, sms: or mailto: link.
		return true;
	}
	
	/**
	 * Built when the plugin is created, so it can be installed as soon as onPostCreate runs.
	 */
	private WebViewClient mClient = new WebViewClient(){
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return overrideUrlLoading(url);
		}
		
		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			// Without a delegate, WebViewClient's default decision is used.
			return mDelegate != null ? mDelegate.shouldOverrideKeyEvent(view, event) : super.shouldOverrideKeyEvent(view, event);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if(mDelegate != null){
				mDelegate.onPageStarted(view, url, favicon);
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if(mDelegate != null){
				mDelegate.onPageFinished(view, url);
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if(mDelegate != null){
				mDelegate.onReceivedError(view, errorCode, description, failingUrl);
			}
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			if(mDelegate != null){
				mDelegate.onReceivedSslError(view, handler, error);
			}else{
				// With no delegate to decide, SSL errors always cancel the load.
				handler.cancel();
			}
		}
	};
}
