package com.garbenor.waiqing.ui.approval.askleave;

import android.os.Bundle;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.approval.ApprovalListActivity;
import com.garbenor.waiqing.ui.approval.ApprovalSetAdapter;

/**
 * The list of leave requests (function 2, /leave/list); the punch screen opens it, and its add
 * button opens AskLeaveFillActivity, whose new or changed request comes back into the list.
 */
public class AskLeaveActivity extends ApprovalListActivity<AskLeave> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(onGetLoadEventCode(), new SimpleGetListRunner(onGetLoadEventCode(), AskLeave.class));
	}

	@Override
	public String onGetLoadEventCode() {
		return "/leave/list";
	}

	@Override
	protected SetBaseAdapter<AskLeave> onCreateSetAdapter() {
		return new ApprovalSetAdapter<AskLeave>();
	}

	@Override
	protected Class<?> getFillActivityClass() {
		return AskLeaveFillActivity.class;
	}

	@Override
	public String getDeleteEventCode() {
		return "/leave/del";
	}

	@Override
	public String getApprovalEventCode() {
		return "/leave/approve";
	}

	@Override
	public String getModifyEventCode() {
		return "/leave/update";
	}

	@Override
	public String getAddEventCode() {
		return "/leave/add";
	}

	@Override
	public Class<AskLeave> getItemClass() {
		return AskLeave.class;
	}
}
