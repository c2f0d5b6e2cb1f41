package com.garbenor.waiqing.ui.approval.common;

import android.os.Bundle;

import com.garbenor.core.http.impl.SimpleDeleteRunner;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.waiqing.ui.approval.ApprovalDetailActivity;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsDetailActivityPlugin;

/**
 * The detail of a generic approval request (/approve/diyapprove/detail): its template's fields, the
 * pictures, the people it is copied to and its approval, which the approver whose turn it is
 * passes or rejects (/approve/diyapprove/approve); the submitter deletes it (/approve/diyapprove/del).
 */
public class ApprovalCommonDetailActivity extends ApprovalDetailActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(getDetailEventCode(), new SimpleGetDetailRunner(getDetailEventCode(), ApprovalCommon.class));
		mEventManager.registerEventRunner(getDeleteEventCode(), new SimpleDeleteRunner(getDeleteEventCode()));
		mEventManager.registerEventRunner(getApproveEventCode(), new ApprovalFieldsDetailActivityPlugin.AgreeRunner(getApproveEventCode()));
	}

	@Override
	protected void onAddFieldsItem() {
		super.onAddFieldsItem();
		setUseCustomFields();
		addCommonAdapter();
	}

	@Override
	public String getApproveEventCode() {
		return "/approve/diyapprove/approve";
	}

	@Override
	public String getDeleteEventCode() {
		return "/approve/diyapprove/del";
	}

	@Override
	public String getDetailEventCode() {
		return "/approve/diyapprove/detail";
	}

	@Override
	public String getModifyEventCode() {
		return "/approve/diyapprove/add";
	}
}
