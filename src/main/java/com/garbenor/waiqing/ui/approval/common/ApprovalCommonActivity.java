/*
 * Binds the generic approval list to its /approve/diyapprove paths and item type. The base
 * approval list uses these codes for its loading, deletion, approval and editing events.
 */
package com.garbenor.waiqing.ui.approval.common;

import android.os.Bundle;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.approval.ApprovalListActivity;
import com.garbenor.waiqing.ui.approval.ApprovalSetAdapter;

/**
 * The list of generic approval requests (function 106, /approve/diyapprove/list; a template's own
 * list when opened with "templateId_force"); a request opens its ApprovalCommonDetailActivity.
 */
public class ApprovalCommonActivity extends ApprovalListActivity<ApprovalCommon> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered under the load code after super.onCreate, so pages that the base list pushes
		// under that code are parsed as ApprovalCommon entries.
		mEventManager.registerEventRunner(onGetLoadEventCode(), new SimpleGetListRunner(onGetLoadEventCode(), ApprovalCommon.class));
	}

	@Override
	public String onGetLoadEventCode() {
		return "/approve/diyapprove/list";
	}

	@Override
	protected SetBaseAdapter<ApprovalCommon> onCreateSetAdapter() {
		return new ApprovalSetAdapter<ApprovalCommon>();
	}

	@Override
	public String getDeleteEventCode() {
		return "/approve/diyapprove/del";
	}

	@Override
	public String getApprovalEventCode() {
		return "/approve/diyapprove/approve";
	}

	/**
	 * Modify uses the same path as add; both send the filled request to /approve/diyapprove/add.
	 */
	@Override
	public String getModifyEventCode() {
		return "/approve/diyapprove/add";
	}

	@Override
	public String getAddEventCode() {
		return "/approve/diyapprove/add";
	}

	@Override
	public Class<ApprovalCommon> getItemClass() {
		return ApprovalCommon.class;
	}
}
