/*
 * Shows a web page in a WebView, taking the address or raw HTML from the launch intent. An address
 * that starts with the "web" server's url is first resolved through a Http_GetWebViewUrl event,
 * and onEventRunEnd stores the returned url and optional POST body for doLoadCurrentUrl. Other
 * addresses load directly. The WebViewClient shows a progress dialog while a page loads and a fail
 * view on errors. refresh() clears the error state and either reloads or repeats the failed
 * lookup.
 */
package com.garbenor.waiqing.ui.a.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.RequestParams;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.model.ServerInfo;
import com.garbenor.waiqing.test.TrafficManager;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class WebViewActivity extends BaseActivity implements View.OnClickListener,PullToRefreshBase.OnRefreshListener2<WebView>{
	
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "title";
	
	protected WebView mWebView;
	
	protected String mUrl;
	protected boolean mHasTab = false;
	/**
	 * Passed to the plugin in onPostCreate, so a subclass must change it during onCreate or
	 * earlier.
	 */
	protected boolean mHandleTelUrl = true;
	
	/**
	 * Stamped on every page start; getLoadTimeElapsed measures from here.
	 */
	protected long mLastLoadTime;
	
	/**
	 * True when no title extra was given; the page's own title then fills the title bar.
	 */
	protected boolean mAutoTitle;
	
	protected View mBtnFailExitFullScreen;
	protected View mViewFail;
	protected View mViewFailContent;
	
	protected boolean mIsReceivedError;
	/**
	 * When true, Back walks the WebView history before leaving the activity.
	 */
	protected boolean mHandleBackPress;
	
	/**
	 * Marks a load that onEventRunEnd started with its own progress dialog, so onHandlePageFinish
	 * dismisses that dialog once.
	 */
	private boolean mHasGetUrl;
	/**
	 * POST body returned by the url lookup; null means a plain GET.
	 */
	private String mLoadWebUrlParams;
	/**
	 * Arguments of the last failed lookup, kept so refresh can retry it; cleared on success.
	 */
	private Object[] mGetWebUrlEventParams;
	/**
	 * Set by setNeedResumeRefresh while paused and consumed in onResume.
	 */
	private boolean mNeedResumeRefresh;
	private TabButtonAdapter mTabButtonAdapter;
	private WebViewActivityPlugin mWebViewActivityPlugin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mIsShowChatRoomBar = false;
		super.onCreate(savedInstanceState);
		mUrl = getIntent().getStringExtra(EXTRA_URL);
		// The close button is added only when neither "loaddata" nor "show_bottom" is set.
		if (!getIntent().getBooleanExtra("loaddata", false) && !getIntent().getBooleanExtra("show_bottom", false)) {
			addTextButtonInTitleRight(R.string.close);
		}

		mViewFail = findViewById(R.id.viewFail);
		mViewFailContent = findViewById(R.id.viewFailContent);
		mViewFailContent.setVisibility(View.GONE);
		mBtnFailExitFullScreen = findViewById(R.id.btnFailExitFullScreen);
		mBtnFailExitFullScreen.setOnClickListener(this);
		findViewById(R.id.btnFailRefresh).setOnClickListener(this);
		// The exit button on the fail view is shown only when the window has FLAG_FULLSCREEN.
		if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
			mBtnFailExitFullScreen.setVisibility(View.GONE);
		}else{
			mBtnFailExitFullScreen.setVisibility(View.VISIBLE);
		}
		
		mWebView = (WebView) findViewById(R.id.wb);
		
		// The plugin wraps the WebView and receives mWebViewClient as its delegate before both
		// clients are installed.
		mWebViewActivityPlugin = new WebViewActivityPlugin(mWebView);
		mWebViewActivityPlugin.setWebViewClientDelegate(mWebViewClient);
		registerPlugin(mWebViewActivityPlugin);
		
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setWebViewClient(mWebViewClient);
		// Subclass hook that runs after the clients are set and before the first load.
		onInitWebView();
		if (!TextUtils.isEmpty(mUrl)) {
			// With "loaddata", mUrl holds HTML rather than an address. Its base URL is the "web"
			// server url. If that lookup throws, the fail view is shown.
			if (getIntent().getBooleanExtra("loaddata", false)) {
				try {
					mWebView.loadDataWithBaseURL(
							WQApplication.requestGetServerInfo("web").url,
							mUrl, "text/html", "utf-8", "");
				}catch (Exception e) {
					e.printStackTrace();
					onHandlePageError();
				}
			} else if (mUrl.startsWith("http")){
				showXProgressDialog();
				// The server lookup runs off the UI thread. The progress dialog stays up until one
				// of the UI-thread branches below dismisses it.
				XApplication.runOnBackground(new Runnable() {
					
					@Override
					public void run() {
						try {
							ServerInfo si = WQApplication.requestGetServerInfo("web");
							if( si != null && mUrl.startsWith(si.url) ){//属于本平台的url
								WQApplication.runOnUIThread(new Runnable() {
									
									@Override
									public void run() {
										dismissXProgressDialog();
										// The resolved url arrives in onEventRunEnd.
										pushEvent(WQEventCode.Http_GetWebViewUrl, mUrl);
									}
								});
							}else{
								WQApplication.runOnUIThread(new Runnable() {
									
									@Override
									public void run() {
										dismissXProgressDialog();
										mWebView.loadUrl(mUrl);
									}
								});
							}
						} catch (Exception e) {
							// If the lookup throws, the address is loaded as given.
							e.printStackTrace();
							WQApplication.runOnUIThread(new Runnable() {
								@Override
								public void run() {
									dismissXProgressDialog();
									mWebView.loadUrl(mUrl);
								}
							});
						}
					}
				});
			} else {
				mUrl = "http://" + mUrl;
				mWebView.loadUrl(mUrl);
			}
		}
		mHasTab = getIntent().getBooleanExtra("hastab", false);
		if (mHasTab) {
			findViewById(R.id.viewTab).setVisibility(View.VISIBLE);
			findViewById(R.id.btnBack).setOnClickListener(this);
			findViewById(R.id.btnForward).setOnClickListener(this);
			findViewById(R.id.btnReload).setOnClickListener(this);
			findViewById(R.id.btnOpen).setOnClickListener(this);
		} else {
			findViewById(R.id.viewTab).setVisibility(View.GONE);
		}
		// "show_bottom" is not set by buildLaunchBundle, so only callers that build their own
		// extras get the bottom tabs.
		if( getIntent().getBooleanExtra("show_bottom", false) ){
			WUtils.initBottomTabUI(this);
		}else{
			final View hlv = findViewById(R.id.hlv);
			if( hlv != null )
				hlv.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, so any value a subclass set during creation reaches the plugin.
		mWebViewActivityPlugin.setHandleTelUrl(mHandleTelUrl);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_webview;
		ba.mSetContentView = false;
		ba.mTitleText = getIntent().getStringExtra(EXTRA_TITLE);
		// A null or empty title extra both enable auto titles.
		mAutoTitle = TextUtils.isEmpty(ba.mTitleText);
	}
	
	public WebView getWebView(){
		return mWebView;
	}
	
	/**
	 * Refreshes at once when resumed; otherwise defers the refresh to the next onResume.
	 */
	public void setNeedResumeRefresh(){
		if( isResume() ){
			refresh();
		}else{
			mNeedResumeRefresh = true;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if( mNeedResumeRefresh ){
			mNeedResumeRefresh = false;
			refresh();
		}
	}
	
	public TabButtonAdapter getTabButtonAdapter(){
		// Built lazily on first request and reused afterwards.
		if( mTabButtonAdapter == null ){
			mTabButtonAdapter = WUtils.initBottomTabUI(this);
		}
		return mTabButtonAdapter;
	}

	protected void onInitWebView() {
		// setMixedContentMode exists only from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	}

	private WebChromeClient mWebChromeClient = new WebChromeClient() {
	    
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// Ignored when a fixed title was supplied or the title view is absent.
			if (mAutoTitle && mTextViewTitle != null) {
				mTextViewTitle.setText(title);
			}
		}

	};

	private WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

		// Defers to onOverrideUrlLoading; its default false lets the WebView load the url itself.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return onOverrideUrlLoading(url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			onHandlePageFinish();
			// onPageStarted shows a dialog on every start, so all of them are dismissed here
			// rather than one.
			getBaseScreen().dismissAllXProgressDialog();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mLastLoadTime = SystemClock.elapsedRealtime();
			showXProgressDialog();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Also records the error in mIsReceivedError before showing the fail view.
			mIsReceivedError = true;
			onHandlePageError();
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error stops the load instead of proceeding.
			handler.cancel();
		}
		
	};

	public static Bundle buildLaunchBundle(String url,boolean loadData) {
		// No title and no tab bar, so the page title is used.
		return buildLaunchBundle(url, null,loadData,false);
	}

	public static Bundle buildLaunchBundle(String url,String title,boolean loadData,boolean hasTab) {
		Bundle b = new Bundle();
		b.putString(EXTRA_URL, url);
		b.putString(EXTRA_TITLE, title);
		b.putBoolean("loaddata", loadData);
		b.putBoolean("hastab", hasTab);
		return b;
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		finish();
	}
	
	@Override
	public void onBackPressed() {
		if( mHandleBackPress ){
			// Falls back to the normal Back behaviour once there is no history to go back to.
			if( mWebView.canGoBack() ){
				mWebView.goBack();
			}else{
				super.onBackPressed();
			}
		}else{
			super.onBackPressed();
		}
	}
	
	protected void onBackPressedWeb() {
		finish();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
		refresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// On success, the first String return value is the url to load and return value 1 is the
		// optional POST body.
		if( event.getEventCode() == WQEventCode.Http_GetWebViewUrl ){
			if( event.isSuccess() ){
				mGetWebUrlEventParams = null;
				showXProgressDialog();
				mHasGetUrl = true;
				mUrl = event.findReturnParam(String.class);
				mLoadWebUrlParams = (String) event.getReturnParamAtIndex(1);
				doLoadCurrentUrl();
			}else{
				// On failure, the arguments are kept for refresh and the fail content is shown.
				mGetWebUrlEventParams = event.getParams();
				mViewFailContent.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public boolean isReceivedError(){
		// Reads the fail content's visibility, which both a failed lookup and onHandlePageError
		// set.
		return mViewFailContent.getVisibility() == View.VISIBLE;
	}

	public long getLoadTimeElapsed() {
		// Milliseconds since the last onPageStarted, measured on the elapsed-realtime clock.
		return SystemClock.elapsedRealtime() - mLastLoadTime;
	}

	protected void onHandlePageFinish() {
		if( mHasGetUrl ){
			dismissXProgressDialog();
			mHasGetUrl = false;
		}
		// A page that finishes after an error keeps the fail view; a clean finish hides it.
		if( this.isReceivedError() ){
			onHandlePageError();
		}else{
			mViewFail.setVisibility(View.GONE);
		}
		
		// Reports the page actually shown, after any redirects, with empty request params.
		TrafficManager.update("", mWebView.getUrl(), new RequestParams());
	}
	
	protected void onHandlePageError(){
		mViewFail.setVisibility(View.VISIBLE);
		mViewFailContent.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.btnBack) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				mToastManager.show(getString(R.string.web_goback_disallowed));
			}
		} else if (id == R.id.btnForward) {
			if (mWebView.canGoForward()) {
				mWebView.goForward();
			} else {
				mToastManager.show(getString(R.string.web_goForward_disallowed));
			}
		} else if (id == R.id.btnReload) {
			// Clears the error like refresh, but reloads the WebView's current page instead of
			// mUrl.
			mIsReceivedError = false;
			mViewFailContent.setVisibility(View.GONE);
			mWebView.reload();
		} else if (id == R.id.btnOpen) {
			try {
				// Hands mUrl to another app; if none can open it, a toast is shown instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
			} catch (Exception e) {
				mToastManager.show(R.string.toast_no_browser);
			}
		} else if( id == R.id.btnFailRefresh ){
			refresh();
		} else if( id == R.id.btnFailExitFullScreen ) {
			finish();
		}
	}
	
	public final void refresh(){
		// Clears the error state before reloading so that onHandlePageFinish can hide the fail
		// view.
		mIsReceivedError = false;
		mViewFailContent.setVisibility(View.GONE);
		onRefresh();
	}
	
	protected void onRefresh(){
		// A failed lookup is retried with its saved arguments; otherwise the last resolved url is
		// loaded again.
		if( mGetWebUrlEventParams == null ){
			doLoadCurrentUrl();
		}else{
			pushEvent(WQEventCode.Http_GetWebViewUrl, mGetWebUrlEventParams);
		}
	}
	
	protected void doLoadCurrentUrl(){
		if( mLoadWebUrlParams == null ){
			mWebView.loadUrl(mUrl);
		}else{
			// Sends the stored body as a POST, encoded with the platform default charset.
			mWebView.postUrl(mUrl, mLoadWebUrlParams.getBytes());
		}
	}
	
	protected boolean onOverrideUrlLoading(String url){
		// Subclass hook; returning true stops the WebView from loading the url.
		return false;
	}
	
}
