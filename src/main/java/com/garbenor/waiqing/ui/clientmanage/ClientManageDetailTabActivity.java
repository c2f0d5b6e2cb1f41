/*
 * Opens a two-tab screen for one client, identified by the "id" extra. The client detail tab
 * always comes first. The second tab shows visit history when ClientVisitUtils.isVisitRecord
 * reports true, and contacts otherwise. Static launch helpers build the starting intent.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitActivity;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitUtils;
import com.garbenor.waiqing_core.R;

public class ClientManageDetailTabActivity extends TitleTabViewPagerActivityGroup{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String id = getIntent().getStringExtra("id");
		// Every tab needs the client id, so a missing or empty id closes the activity before any
		// tab is added.
		if(TextUtils.isEmpty(id)){
			finish();
			return;
		}
		Intent i = new Intent(this,ClientManageDetailActivity.class);
		i.putExtra("fun_id", "9");
		i.putExtra("id", id);
		addTab(getString(R.string.clientmanage_client_detail), i);
		// The detail tab is already in place, so only the second tab depends on this check.
		if(ClientVisitUtils.isVisitRecord(this)){
			Intent i1 = new Intent(this,ClientVisitActivity.class);
			i1.putExtras(ClientVisitUtils.buildClientVisitRecordIntent(id));
			i1.putExtra("fun_id", "8");
			addTab(getString(R.string.clientvisit_history_record), i1);
		}else{
			Intent i1 = new Intent(this,ClientManageContactsActivity.class);
			i1.putExtra("id", id);
			addTab(getString(R.string.clientmanage_client_contact), i1);
		}
		// Runs after every addTab call, so the pager is set up only once both tabs exist.
		initViewPager();
	}
	
	

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_viewpager_no_title;
	}



	@Override
	public boolean isDirectLoad() {
		return false;
	}



	
	public static void launch(Activity activity,String id,String name){
		// Callers that omit the flag get show_visit set to true.
		launch(activity, id, name, true);
	}
	public static void launch(Activity activity,String id,String name,boolean showVisitNum){
		Intent intent = new Intent(activity,ClientManageDetailTabActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		intent.putExtra("show_visit", showVisitNum);
		activity.startActivity(intent);
	}
	/**
	 * Unlike launch, this sets no show_visit extra. It adds page 1 and the visit-record extra
	 * instead.
	 */
	public static void launchWithVisitRecord(Activity activity,String id,String name){
		Intent intent = new Intent(activity,ClientManageDetailTabActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		intent.putExtra("page", 1);
		ClientVisitUtils.setVisitRecordExtra(intent);
		activity.startActivity(intent);
	}
}
