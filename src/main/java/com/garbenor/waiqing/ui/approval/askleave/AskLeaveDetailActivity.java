package com.garbenor.waiqing.ui.approval.askleave;

import android.os.Bundle;

import com.garbenor.core.http.impl.SimpleDeleteRunner;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.approval.ApprovalDetailActivity;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsDetailActivityPlugin;
import com.garbenor.waiqing_core.R;

/**
 * The detail of a leave request (function 2, /leave/detail): its type, reason, pictures, the people
 * it is copied to and its approval, which the approver whose turn it is passes or rejects
 * (/leave/approve); the submitter deletes it (/leave/del).
 */
public class AskLeaveDetailActivity extends ApprovalDetailActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(getDetailEventCode(), new SimpleGetDetailRunner(getDetailEventCode(), AskLeave.class));
		mEventManager.registerEventRunner(getDeleteEventCode(), new SimpleDeleteRunner(getDeleteEventCode()));
		mEventManager.registerEventRunner(getApproveEventCode(), new ApprovalFieldsDetailActivityPlugin.AgreeRunner(getApproveEventCode()));
	}

	@Override
	protected void onAddFieldsItem() {
		super.onAddFieldsItem();
		new SimpleFieldsItem("typename", R.string.ask_leave_type).setSimpleValuesDataContextCreator().setCanFill(false).addToBuild(this);
		new SimpleFieldsItem("explain", R.string.ask_leave_explain).setSimpleValuesDataContextCreator().setCanFill(false)
				.setCanEmpty(true).addToBuild(this);
		addCommonAdapter();
	}

	@Override
	public String getApproveEventCode() {
		return "/leave/approve";
	}

	@Override
	public String getDeleteEventCode() {
		return "/leave/del";
	}

	@Override
	public String getDetailEventCode() {
		return "/leave/detail";
	}

	@Override
	public String getModifyEventCode() {
		return "/leave/update";
	}
}
