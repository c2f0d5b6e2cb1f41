/*
 * Builds a tabbed client-management screen: the client tab is always added, and the open-sea tab
 * only when the "is_use_high_sea" preference is true. A filter button on the title opens the find
 * screen, passing along the current tab's activity class. Every tab intent gets the function id
 * and the intercepter's extras.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.function.FunLaunchIntercepter;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

public class ClientManageTabActivity extends TitleTabViewPagerActivityGroup {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		createSlidingActivityHelper(savedInstanceState);
		super.onCreate(savedInstanceState);
		addTab(com.garbenor.waiqing.ui.common_module.R.string.fun_client, ClientManageActivity.class);
		// The preference defaults to false, so if the flag was never stored, only the client tab
		// is shown.
		if(WQSharedPreferenceDefine.getBooleanValue("is_use_high_sea", false))
		addTab(com.garbenor.waiqing.ui.common_module.R.string.fun_open_sea, ClientOpenSeaActivity.class);
		initViewPager();
		// the find button on the right of the tab strip (onTitleRightButtonClicked)
		mViewTitleRight = WUtils.addImageButtonInRight(getBaseScreen(), R.drawable.nav2_btn_filter_w, mTabTitle);
		mViewTitleRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTitleRightButtonClicked(v);
			}
		});
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		Bundle bundle = new Bundle();
		Activity activity = getCurrentActivity();
		// With no current tab activity, the find screen gets a bundle without "class".
		if(activity!=null){
			bundle.putSerializable("class", activity.getClass());
		}
		showFindActivity(bundle);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	
	@Override
	protected void onInitTabIntent(String tag, Intent intent) {
		super.onInitTabIntent(tag, intent);
		// Runs after the base class has filled the intent, so these extras are added to it.
		addPublicExtras(intent);
	}
	
	protected void addPublicExtras(Intent intent){
		intent.putExtra("fun_id", getFunctionId());
		// the function's request values (a terminal's fun_id), as a screen started within the function gets them
		new FunLaunchIntercepter().onInterceptLaunchActivity(intent, this);
	}
	
}
