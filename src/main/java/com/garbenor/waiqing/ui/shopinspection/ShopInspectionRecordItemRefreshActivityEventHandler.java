package com.garbenor.waiqing.ui.shopinspection;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;

import org.json.JSONObject;

/**
 * After a sign in or out at a store (/Patrol/Sign) succeeds, the record of that store
 * (pat_cli_id) in the list takes the fields the server answered (arrival and leave times...).
 */
public class ShopInspectionRecordItemRefreshActivityEventHandler implements BaseActivity.ActivityEventHandler {

	private final SetBaseAdapter<ShopInspectionRecord> mAdapter;

	public ShopInspectionRecordItemRefreshActivityEventHandler(SetBaseAdapter<ShopInspectionRecord> adapter) {
		mAdapter = adapter;
	}

	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		if (!event.isSuccess()) {
			return;
		}
		JSONObject jo = event.findReturnParam(JSONObject.class);
		if (jo == null) {
			return;
		}
		ShopInspectionRecord record = mAdapter.getItemById(jo.optString("pat_cli_id"));
		if (record != null) {
			record.set(jo);
			mAdapter.notifyDataSetChanged();
		}
	}
}
