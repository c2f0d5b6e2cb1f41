package com.garbenor.waiqing.ui.approval;

import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SearchFilterItem;
import com.garbenor.waiqing_core.R;

/**
 * The configuration of a function whose records go through approval (abnormal attendance,
 * driving reimbursement...): its list's search row opens the approval search.
 */
public class ApprovalFunctionConfiguration extends FunctionConfiguration {

	public ApprovalFunctionConfiguration(String funId, Class<?> activityClass) {
		super(funId, activityClass);
	}

	/**
	 * The search row of the function's list.
	 */
	protected FilterItem createSearchFilterItem(BaseActivity activity) {
		return createSearchFilterItem(this, activity);
	}

	/**
	 * The search row of an approval list: it opens ApprovalSearchActivity, titled as the search.
	 */
	public static FilterItem createSearchFilterItem(FunctionConfiguration configuration, BaseActivity activity) {
		Bundle bundle = new Bundle();
		bundle.putString("title", activity.getString(R.string.approval_common_search));
		return new SearchFilterItem(activity.getString(R.string.approval_common_search), ApprovalSearchActivity.class)
				.setSearchBundle(bundle).setType(1);
	}
}
