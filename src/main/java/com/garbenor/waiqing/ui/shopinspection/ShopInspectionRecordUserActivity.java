/*
 * Shows a paged, pull-to-refresh list of one user's inspection records from
 * /patrol/Patrol/NewRecordList, with the "id" extra sent as "uid". Successful /Patrol/Sign events
 * update the matching rows in place. Tapping a record opens ShopInspectionFillActivity with a
 * bundle built from the record.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.common_module.R;

/**
 * The inspection records of one user (the "id" extra, named by the "name" extra), as the record
 * search opens them; a record opens its inspection.
 */
public class ShopInspectionRecordUserActivity extends PullToRefreshActivity{

	/**
	 * Set by onCreateAdapter and shared by the refresh plugin and the sign handler.
	 */
	private ShopInspectionRecordAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("name");
		if(!TextUtils.isEmpty(name)){
			// onInitAttribute has already set the plain records title; a non-empty "name" extra
			// replaces it with the user's name followed by that title.
			mTextViewTitle.setText(name + getString(R.string.shopinspection_record));
		}
		mEventManager.registerEventRunner("/patrol/Patrol/NewRecordList",
				new SimpleGetListRunner<ShopInspectionRecord>(
						"/patrol/Patrol/NewRecordList", ShopInspectionRecord.class));
		setNoResultTextId(R.string.shopinspection_record_no_result);
		// mAdapter must already be set by onCreateAdapter at this point, otherwise the plugin and
		// the sign handler receive null. Each load sends the "id" extra under the key "uid".
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mAdapter)
				.setLoadEventCode("/patrol/Patrol/NewRecordList")
				.setLoadEventParamProvider(
					new SimplePullToRefreshPlugin.IdLoadEventParamProvider(getIntent().getStringExtra("id"))
					.setIdHttpKey("uid")));
		// When a sign in or out succeeds, the matching record takes the server's new times and the
		// list is redrawn without a reload.
		registerActivityEventHandlerEx("/Patrol/Sign",
				new ShopInspectionRecordItemRefreshActivityEventHandler(mAdapter));
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.shopinspection_record;
		baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		return mAdapter = new ShopInspectionRecordAdapter(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof ShopInspectionRecord){
			ShopInspectionRecord data = (ShopInspectionRecord) item;
			// The fill bundle carries the record id, its time, client and user; the record's
			// patrol_setting_id is then added to that bundle.
			SystemUtils.launchActivity(this, ShopInspectionFillActivity.class,
					ShopInspectionUtils.buildPatrolSettingId(
							ShopInspectionUtils.buildFillBundle(data.getId(),data.time,data.cli_id,data.uid),data.patrol_setting_id));
		}
	}
}
