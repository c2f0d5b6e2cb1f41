/*
 * Lists, in display order, the filters that the generic approval list offers. The search row comes
 * first, then the scope, status, two time ranges and two people filters, each carrying its own
 * request keys.
 */
package com.garbenor.waiqing.ui.approval.common;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.StaffFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.TimeFilterItem;
import com.garbenor.waiqing.ui.approval.ApprovalFunctionConfiguration;
import com.garbenor.waiqing.ui.approval.ApprovalLookRangeFilterItem;
import com.garbenor.waiqing.ui.approval.ApprovalStatusFilterItem;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.List;

/**
 * The generic approval (function 106): requests filled from the company's approval templates,
 * listed by scope, status, submit and approval time, submitter and approver.
 */
public class ApprovalCommonFunctionConfiguration extends ApprovalFunctionConfiguration {

	public ApprovalCommonFunctionConfiguration(String funId, Class<?> activityClass) {
		super(funId, activityClass);
	}

	@Override
	public void onCreateFilterItems(BaseActivity activity, List<FilterItem> filterItems) {
		filterItems.add(createSearchFilterItem(activity));
		filterItems.add(new ApprovalLookRangeFilterItem());
		filterItems.add(new ApprovalStatusFilterItem());
		// Each time range sends its own start and end keys, so creation and approval times can be
		// filtered independently.
		filterItems.add(new TimeFilterItem("time", WUtils.getString(R.string.approval_apply_time))
				.setTimeHttpKey("time_create_start", "time_create_end"));
		filterItems.add(new TimeFilterItem("approve_time", WUtils.getString(R.string.approval_apply_pass_time))
				.setTimeHttpKey("time_approval_start", "time_approval_end"));
		// The submitter filter is sent as uid, and its default value follows the chosen look type.
		filterItems.add(new StaffFilterItem("uid").setUseDefaultValueByLookType().setName(R.string.approval_apply_person));
		// Approvers are picked through OrgActivity and sent as approval_id.
		filterItems.add(new StaffFilterItem("approval_id").setUserHttpKey("approval_id").setLaunchClass(OrgActivity.class)
				.setName(R.string.approval_approver));
	}
}
