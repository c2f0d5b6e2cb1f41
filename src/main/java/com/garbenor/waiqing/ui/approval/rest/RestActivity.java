package com.garbenor.waiqing.ui.approval.rest;

import android.os.Bundle;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.ui.approval.ApprovalListActivity;
import com.garbenor.waiqing.ui.approval.ApprovalSetAdapter;

/**
 * The list of compensatory-leave (rest) requests (function 107, /rest/list); the punch screen opens it,
 * and its add button opens RestFillActivity.
 */
public class RestActivity extends ApprovalListActivity<ApplyItem> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(onGetLoadEventCode(), new SimpleGetListRunner(onGetLoadEventCode(), ApplyItem.class));
	}

	@Override
	public String onGetLoadEventCode() {
		return "/rest/list";
	}

	@Override
	protected SetBaseAdapter<ApplyItem> onCreateSetAdapter() {
		return new ApprovalSetAdapter<ApplyItem>();
	}

	@Override
	public String getDeleteEventCode() {
		return "/rest/del";
	}

	@Override
	public String getApprovalEventCode() {
		return "/rest/approve";
	}

	@Override
	public String getModifyEventCode() {
		return "/rest/update";
	}

	@Override
	public String getAddEventCode() {
		return "/rest/add";
	}

	@Override
	public Class<ApplyItem> getItemClass() {
		return ApplyItem.class;
	}
}
