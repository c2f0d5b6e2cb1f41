package com.garbenor.waiqing.ui.approval.overtime;

import android.os.Bundle;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.ui.approval.ApprovalListActivity;
import com.garbenor.waiqing.ui.approval.ApprovalSetAdapter;

/**
 * The list of overtime requests (function 104, /overtime/list); the punch screen opens it.
 */
public class OverTimeActivity extends ApprovalListActivity<ApplyItem> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(onGetLoadEventCode(), new SimpleGetListRunner(onGetLoadEventCode(), ApplyItem.class));
	}

	@Override
	public String onGetLoadEventCode() {
		return "/overtime/list";
	}

	@Override
	protected SetBaseAdapter<ApplyItem> onCreateSetAdapter() {
		return new ApprovalSetAdapter<ApplyItem>();
	}

	@Override
	public String getDeleteEventCode() {
		return "/overtime/del";
	}

	@Override
	public String getApprovalEventCode() {
		return "/overtime/approve";
	}

	@Override
	public String getModifyEventCode() {
		return "/overtime/update";
	}

	@Override
	public String getAddEventCode() {
		return "/overtime/add";
	}

	@Override
	public Class<ApplyItem> getItemClass() {
		return ApplyItem.class;
	}
}
