package com.garbenor.common.web;

import android.os.Bundle;
import android.webkit.WebView;

import com.garbenor.core.BaseActivity;
import com.garbenor.library.R;

/**
 * Needs the intent extras "url" and "title"; the layout must contain a WebView with id wb.
 */
public class SimpleWebActivity extends BaseActivity{

	protected WebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs after super.onCreate, the point at which the layout set in onInitAttribute is
		// expected to be in place.
		mWebView = (WebView) findViewById(R.id.wb);
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleText = getIntent().getStringExtra("title");
		baseAttribute.mActivityLayoutId = R.layout.activity_simple_web;
		baseAttribute.mAddBackButton = true;
	}
	
}
