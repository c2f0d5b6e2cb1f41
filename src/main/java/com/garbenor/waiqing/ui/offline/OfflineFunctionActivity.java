/*
 * Lists, from OfflineManager's upload function ids, those that have function info and are bought;
 * each row's tag holds its FunctionInfo, which onClick and updateCounts read back. updateCounts
 * recounts every row's kept reports after creation and whenever an upload or an update of kept
 * data ends. The title button pushes one Event_Upload per kept report of every upload function.
 */
package com.garbenor.waiqing.ui.offline;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionInfo;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing_core.R;

/**
 * Offline functions (fun 32): the bought functions that work offline (those with an upload url),
 * each with how many of its reports wait to be sent; a function opens in offline mode. The title
 * button sends every waiting report.
 */
public class OfflineFunctionActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout mLayoutItems;

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.offline_activity;
		ba.mTitleTextStringId = R.string.offline_function;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLayoutItems = (LinearLayout) findViewById(R.id.layoutItems);
		addTextButtonInTitleRight(R.string.all_upload);
		addAndManageEventListener(OfflineManager.Event_Upload);
		addAndManageEventListener(EventCode.Notify_OfflineUploadDataUpdated);
		for (String funId : OfflineManager.getInstance().getUploadFunIds()) {
			FunctionInfo info = WQApplication.getFunctionInfo(funId);
			// Functions without info, or not bought, get no row, so every child of mLayoutItems
			// has a FunctionInfo tag.
			if (info != null && FunctionManager.getInstance().isBuy(funId)) {
				View v = SystemUtils.inflate(this, R.layout.offline_adapter_function);
				((TextView) v.findViewById(R.id.tvName)).setText(info.mNameResId);
				v.setTag(info);
				v.setOnClickListener(this);
				mLayoutItems.addView(v);
			}
		}
		updateCounts();
	}

	private void updateCounts() {
		for (int i = 0; i < mLayoutItems.getChildCount(); i++) {
			View v = mLayoutItems.getChildAt(i);
			FunctionInfo info = (FunctionInfo) v.getTag();
			int count = OfflineManager.getInstance().readOfflineUploadDatas(info.getId()).size();
			TextView tv = (TextView) v.findViewById(R.id.tvNumber);
			tv.setText(getString(R.string.offline_wait_upload_number, count));
			// The count is hidden at zero, so only functions with waiting reports show a number.
			tv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// The true opens the function in offline mode.
		FunUtils.launchFunctionActivity(this, (FunctionInfo) v.getTag(), true);
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		OfflineManager om = OfflineManager.getInstance();
		// Walks all upload functions, not only those with rows, so reports of functions without a
		// row are sent too.
		for (String funId : om.getUploadFunIds()) {
			for (String id : om.readOfflineUploadDatas(funId).keySet()) {
				// Each event carries the function id and the report id, one event per report.
				pushEvent(OfflineManager.Event_Upload, funId, id);
			}
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Both events can change how many reports wait, so the counts of every row are read again.
		if (event.isEventCode(OfflineManager.Event_Upload) || event.isEventCode(EventCode.Notify_OfflineUploadDataUpdated)) {
			updateCounts();
		}
	}
}
