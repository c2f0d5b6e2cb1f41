/*
 * Lists one user's routes. The title is built from the launch value "uname", and
 * RouteItemAdapterActivityPlugin loads the list with the screen's request values, which carry that
 * user.
 */
package com.garbenor.waiqing.ui.a.plan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.ui.common_module.R;

/**
 * The routes of one user (the "uid" and "uname" values it is launched with, which its route list
 * request carries).
 */
public class UserRouteListActivity extends PullToRefreshTabButtonActivity implements View.OnClickListener{
	
	private RouteItemAdapterActivityPlugin.RouteAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The plugin keeps whatever adapter the field holds at this point; onCreateAdapter is
		// where the field is assigned.
		registerPlugin(new RouteItemAdapterActivityPlugin(mAdapter));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		String uname = ActivityValueTransfer.getInputHttpValue(this, "uname");
		// With uname "X" the title is "X" followed by the de and route strings; an empty or
		// missing uname gives the route-manage title.
		ba.mTitleText = TextUtils.isEmpty(uname) ? getString(R.string.plan_route_manage)
				: uname + getString(R.string.de) + getString(R.string.route);
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// The activity is the adapter's click listener, so taps on a row's user label arrive in
		// onClick.
		return mAdapter = new RouteItemAdapterActivityPlugin.RouteAdapter(this);
	}
	
	@Override
	public void onClick(View v) {
	}
}
