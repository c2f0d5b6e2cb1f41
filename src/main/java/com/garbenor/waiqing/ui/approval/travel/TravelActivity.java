/*
 * Lists travel requests and wires the list's server actions to the travel paths. After the base
 * setup, onCreate registers a list runner under the load path that turns each row into a Travel.
 * The adapter and the delete, approve, update and add paths are handed to ApprovalListActivity
 * through the overrides below, so changing a path here changes the request the base class sends.
 */
package com.garbenor.waiqing.ui.approval.travel;

import android.os.Bundle;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.approval.ApprovalListActivity;
import com.garbenor.waiqing.ui.approval.ApprovalSetAdapter;

/**
 * The list of travel requests (function 3, /travel/list); the punch screen opens it, and a trip's
 * reimbursement picks the travel it belongs to from it.
 */
public class TravelActivity extends ApprovalListActivity<Travel> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The load path serves as both the event code and the request path, and getItemClass and
		// this runner must both name Travel so rows parse into the same type.
		mEventManager.registerEventRunner(onGetLoadEventCode(), new SimpleGetListRunner(onGetLoadEventCode(), Travel.class));
	}

	@Override
	public String onGetLoadEventCode() {
		return "/travel/list";
	}

	@Override
	protected SetBaseAdapter<Travel> onCreateSetAdapter() {
		return new ApprovalSetAdapter<Travel>();
	}

	@Override
	public String getDeleteEventCode() {
		return "/travel/del";
	}

	@Override
	public String getApprovalEventCode() {
		return "/travel/approve";
	}

	@Override
	public String getModifyEventCode() {
		return "/travel/update";
	}

	@Override
	public String getAddEventCode() {
		return "/travel/add";
	}

	@Override
	public Class<Travel> getItemClass() {
		return Travel.class;
	}
}
