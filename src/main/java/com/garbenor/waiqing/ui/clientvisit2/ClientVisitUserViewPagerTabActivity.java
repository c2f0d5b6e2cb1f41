/*
 * A view pager of visit-record pages, one per user. initTab attaches a find button to the current
 * page. Applying a filter refreshes the current page's ListItemActivity and removes the other
 * pages. Opening the filter screen tags its bundle with from_user and the current page's uid.
 * Every tab intent also carries the current filter data, the from_user flag, no own title, the
 * statistics-header list plugin and TabButtonViewCommentPlugin. The title shows the current page's
 * user name and is updated on each page change.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.EventManager;
import com.garbenor.core.Listener;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.BaseUserSwitchViewPagerActivity;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.ui.a.filteritem.ActivityGroupFindActivityShower;
import com.garbenor.waiqing.ui.a.filteritem.FindActivityBundleInitShower;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonViewCommentPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

public class ClientVisitUserViewPagerTabActivity extends BaseUserSwitchViewPagerActivity implements EventManager.OnEventListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initTab() {
		FindStyle mFindStyle = getFindStyle();
		// One shower object both collects the filter data that the intent listener reads and
		// receives the refresh callback.
		final ActivityGroupFindActivityShower agfs = new ActivityGroupFindActivityShower(this, mFindStyle);
		mFindStyle.addListActivityFindButton(getBaseScreen(), new FindActivityBundleInitShower(
				agfs.setRefreshListener(new Listener<HashMap<String,DataContext>>() {
					@Override
					public void onListenCallback(HashMap<String, DataContext> obj) {
						// The current page must be a ListItemActivity, or this cast throws.
						ListItemActivity listItemActivity = (ListItemActivity) getCurrentActivity();
						listItemActivity.refresh(obj);
						// Pages other than the current one are dropped so that they are rebuilt
						// with the new filter.
						removeAllActivityExcludeCurrentPage();
					}
				}), new Listener<Bundle>() {
					@Override
					public void onListenCallback(Bundle obj) {
						// Marks the filter screen as opened for a user and passes the uid extra of
						// the page on screen.
						int currentPos = mViewPager.getCurrentItem();
						Intent intent = getIntent(currentPos);
						obj.putBoolean("from_user", true);
						obj.putString("uid", intent.getStringExtra("uid"));
					}
				}));
		// Each tab intent gets a snapshot of the filter data and ClientVisitTabActivity's
		// ListActivityPlugin, so user pages show the same statistics header; the listener is
		// registered before super.initTab() runs.
		addIntentInitListener(new Listener<Intent>() {
			@Override
			public void onListenCallback(Intent it) {
				it.putExtra("filter_data", agfs.getFilterDatas());
				it.putExtra("from_user", true);
				SystemUtils.addPluginClassName(it, ClientVisitTabActivity.ListActivityPlugin.class);
			}
		});
		super.initTab();
	}
	
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		updateTitle();
	}
	
	protected void updateTitle(){
		int currentPos = getCurrentPos();
		mTextViewTitle.setText(WUtils.getString(R.string.clientvisit_history_user_record, getUserName(getIntent(currentPos))));
	}

	@Override
	public String getUserName(Intent intent){
		String uname = super.getUserName(intent);
		if(TextUtils.isEmpty(uname)){
			uname = ActivityValueTransfer.getInputHttpValue(this, "uname");
			if(TextUtils.isEmpty(uname)){
				uname = getIntent().getStringExtra("uname");
			}
		}
		return uname;
	}
	
	@Override
	protected void onInitTabIntent(String tabId, Intent it) {
		super.onInitTabIntent(tabId, it);
		// Pages are told not to draw a title of their own, since this pager shows it.
		it.putExtra("hastitle", false);
		SystemUtils.addPluginClassName(it, TabButtonViewCommentPlugin.class);
	}
	
	
}
