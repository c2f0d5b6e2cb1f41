/*
 * Makes the web screen a home page, with no tab bar, no close button and a fixed blank title. It
 * reloads the page on resume once the last load is old enough, and Back goes to the launcher. Load
 * time is stamped in doLoadCurrentUrl, which the parent's refresh path calls.
 */
package com.garbenor.waiqing.ui.a.web;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garbenor.utils.SystemUtils;

public class HomeWebViewActivity extends WebViewActivity{
	protected final static long LimitRefreshTime = 15*60*1000l;//15分钟后返回刷新
	
	private long lastLoadTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These extras are written before super.onCreate, which reads them. A single space counts
		// as non-empty, so mAutoTitle stays false and page titles never replace it.
		getIntent().putExtra("hastab", false);
		getIntent().putExtra("title", " ");
		super.onCreate(savedInstanceState);
		
		registerPlugin(new WebViewOvertimeRefreshActivityPlugin());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// lastLoadTime starts at 0, and the parent's direct loads in onCreate skip
		// doLoadCurrentUrl. So unless doLoadCurrentUrl has already run, the first resume
		// refreshes.
		if( System.currentTimeMillis() - lastLoadTime >= LimitRefreshTime ){
			refresh();
		}
	}
	
	@Override
	public View addTextButtonInTitleRight(int i) {
		// Returns null and adds nothing, so the close button that the parent's onCreate asks for
		// is not created.
		return null;
	}
	
	public View addImageButtonInRight(int icon) {
		final View v = mBaseScreen.createTitleRightImageButton(icon);
		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.TOP|Gravity.RIGHT;
		lp.topMargin = SystemUtils.dipToPixel(this, 10);
		lp.rightMargin = SystemUtils.dipToPixel(this, 2);
		// The button starts hidden and callers must show it; its clicks go to the inherited
		// onClick.
		v.setVisibility(View.GONE);
		v.setOnClickListener(this);
		addContentView(v, lp);
		return v;
	}
	
	public View addImageButtonInLeft(int icon) {
		final View v = mBaseScreen.createTitleRightImageButton(icon);
		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.TOP|Gravity.LEFT;
		lp.topMargin = SystemUtils.dipToPixel(this, 10);
		lp.leftMargin = SystemUtils.dipToPixel(this, 2);
		v.setVisibility(View.GONE);
		v.setOnClickListener(this);
		addContentView(v, lp);
		return v;
	}
	
	@Override
	public void onBackPressed() {
		SystemUtils.launchHome(this);
	}
	
	@Override
	protected void doLoadCurrentUrl() {
		lastLoadTime = System.currentTimeMillis();
		super.doLoadCurrentUrl();
	}
}
