/*
 * Lists TrackExpense approval items loaded from /drivingreimbursement/approve/list on top of the
 * approval list base class. Adding and modifying share the approve/add event code, and deleting
 * has none. Results of approve/add or approve/fixMoney reload the list through the pull-to-refresh
 * plugin.
 */
package com.garbenor.waiqing.track;

import android.os.Bundle;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.RefreshActivityEventHandler;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.track.Adapter.TrackExpenseAdapter;
import com.garbenor.waiqing.track.activity.TrackFreeApplyFillActivity;
import com.garbenor.waiqing.ui.approval.ApprovalListActivity;

public class TrackExpenseActivity extends ApprovalListActivity<TrackExpense>{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered after super.onCreate because mPullToRefreshPlugin is handed to the handlers
		// and must already exist.
		registerActivityEventHandlerEx("/drivingreimbursement/approve/add",new RefreshActivityEventHandler(mPullToRefreshPlugin));
		registerActivityEventHandlerEx("/drivingreimbursement/approve/fixMoney",new RefreshActivityEventHandler(mPullToRefreshPlugin));
	}
	
	@Override
	public Class<TrackExpense> getItemClass() {
		return TrackExpense.class;
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = FunUtils.getFunName(this);
	}
	
	@Override
	protected SetBaseAdapter<TrackExpense> onCreateSetAdapter() {
		return new TrackExpenseAdapter();
	}

	@Override
	protected Class<?> getFillActivityClass(Bundle bundle) {
		// New items are filled in TrackFreeApplyFillActivity, and existing ones open in
		// TrackExpenseDetailActivity.
		return TrackFreeApplyFillActivity.class;
	}
	
	@Override
	protected Class<?> getDetailActivityClass(Bundle bundle) {
		return TrackExpenseDetailActivity.class;
	}
	
	@Override
	public String getAddEventCode() {
		return "/drivingreimbursement/approve/add";
	}

	@Override
	public String getApprovalEventCode() {
		return "/drivingreimbursement/approve/approve";
	}

	@Override
	public String getDeleteEventCode() {
		// Returns null because this list has no delete event code.
		return null;
	}

	@Override
	public String getModifyEventCode() {
		return "/drivingreimbursement/approve/add";
	}
	
	@Override
	public String onGetLoadEventCode() {
		return "/drivingreimbursement/approve/list";
	}

}
