/*
 * Builds the fill form of a generic request. It starts from the base approval fields and the
 * template's custom fields, then adds a copied-to picker and an approver field at the bottom. The
 * values the fill providers build are posted to a single add path for both new and changed
 * requests.
 */
package com.garbenor.waiqing.ui.approval.common;

import android.os.Bundle;

import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.dataconvert.UserAndDeptFillDataContextToHttpProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.dataconvert.UserAndDeptValuesDataContextCreator;
import com.garbenor.waiqing.ui.approval.ApprovalAddRunner;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsItem;
import com.garbenor.waiqing.ui.approval.ApprovalFillActivity;
import com.garbenor.waiqing_core.R;

/**
 * The fill screen of a generic approval request: its template's fields, the people it is copied
 * to and its approvers; add and modify post to /approve/diyapprove/add.
 */
public class ApprovalCommonFillActivity extends ApprovalFillActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turned off only after the base onCreate has run.
		mReadDraft = false;
		// Both pushAddEvent and pushModifyEvent push this code, so this one runner handles
		// submitting and changing.
		mEventManager.registerEventRunner("/approve/diyapprove/add", new ApprovalAddRunner("/approve/diyapprove/add", ApprovalCommon.class));
	}

	@Override
	protected void onAddFieldsItem() {
		super.onAddFieldsItem();
		setUseCustomFields();
		// Launches OrgActivity as a chooser that allows several choices, with the need_all flag
		// on.
		Bundle bundle = new Bundle();
		bundle.putBoolean("choose", true);
		bundle.putBoolean("multichoose", true);
		bundle.putBoolean("need_all", true);
		// The values are read from the record's cc_to_list entries with uid and user_name keys,
		// the choice is sent as cc_to, and it may be left empty.
		new SimpleFieldsItem("cc_to", com.garbenor.waiqing.ui.common_module.R.string.clientmanage_client_chaosong_man)
				.setCanFill(true)
				.setValuesDataContextCreator(new UserAndDeptValuesDataContextCreator("cc_to_list", "", "uid", "user_name"))
				.setFillInfoBuilder(new FillActivity.FillInfoBuilder()
						.launchProvider(new FillActivity.LaunchActivityInfoItemLaunchProvider(OrgActivity.class).setBundle(bundle))
						.httpProvider(new UserAndDeptFillDataContextToHttpProvider("cc_to", ""))
						.canEmpty(true))
				.addToBuildBottom(this);
		new ApprovalFieldsItem("approval_id").addToBuildBottom(this);
	}

	@Override
	protected void pushAddEvent() {
		// Add and modify differ only in the success text shown before the screen finishes.
		pushEventSuccessFinish("/approve/diyapprove/add", R.string.sumbit_success, buildHttpValuesByFillProvider());
	}

	@Override
	protected void pushModifyEvent() {
		pushEventSuccessFinish("/approve/diyapprove/add", R.string.toast_modify_success, buildHttpValuesByFillProvider());
	}
}
