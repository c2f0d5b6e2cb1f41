/*
 * Ties the abnormal-request list to its server codes and item type; the shared approval list logic
 * uses them for loading, deleting, approving, adding and modifying.
 */
package com.garbenor.waiqing.ui.approval.abnormal;

import android.os.Bundle;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.approval.ApprovalListActivity;
import com.garbenor.waiqing.ui.approval.ApprovalSetAdapter;

/**
 * The list of attendance-abnormal requests (function 108, /approve/abnormal/list) with the
 * filters of AbnormalFunctionConfiguration; a request opens its AbnormalDetailActivity.
 */
public class AbnormalActivity extends ApprovalListActivity<Abnormal> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The runner is registered under the same code the base list pushes to load a page, and it
		// parses each entry as an Abnormal.
		mEventManager.registerEventRunner(onGetLoadEventCode(), new SimpleGetListRunner(onGetLoadEventCode(), Abnormal.class));
	}

	@Override
	public String onGetLoadEventCode() {
		return "/approve/abnormal/list";
	}

	@Override
	protected SetBaseAdapter<Abnormal> onCreateSetAdapter() {
		return new ApprovalSetAdapter<Abnormal>();
	}

	@Override
	public String getDeleteEventCode() {
		return "/approve/abnormal/del";
	}

	@Override
	public String getApprovalEventCode() {
		return "/approve/abnormal/approve";
	}

	/**
	 * The modify and add codes are names rather than server paths.
	 */
	@Override
	public String getModifyEventCode() {
		return "abnormal_modify";
	}

	@Override
	public String getAddEventCode() {
		return "abnormal_add";
	}

	@Override
	public Class<Abnormal> getItemClass() {
		return Abnormal.class;
	}
}
