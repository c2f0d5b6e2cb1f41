package com.garbenor.waiqing.ui.a.web;

import com.garbenor.core.ActivityPlugin;

/**
 * Reloads a web screen whose page failed to load when the screen comes back, so a page that
 * failed while the network was down shows again by itself.
 */
public class WebViewOvertimeRefreshActivityPlugin extends ActivityPlugin<WebViewActivity>{

	@Override
	protected void onResume() {
		super.onResume();
		if(mActivity.isReceivedError()){
			mActivity.refresh();
		}
	}
}
