package com.garbenor.waiqing.ui.approval;

import com.garbenor.waiqing.ui.a.filteritem.LookRangeFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.LookType;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * Which requests an approval list shows (ApprovalScope): all the user may see, those waiting for
 * the user's approval, those the user submitted, or those copied to the user; sent as "scope".
 */
public class ApprovalLookRangeFilterItem extends LookRangeFilterItem {

	public ApprovalLookRangeFilterItem() {
		setLookRangeHttpKey("scope");
		addLookType(new ScopeLookType(R.string.approval_scope_all, ApprovalScope.ALL));
		addLookType(new ScopeLookType(R.string.approval_scope_pending, ApprovalScope.PENDING));
		addLookType(new ScopeLookType(R.string.approval_scope_mine, ApprovalScope.MINE));
		addLookType(new ScopeLookType(R.string.approval_scope_cc, ApprovalScope.CC));
	}

	static class ScopeLookType extends LookType {

		private String mScope;

		ScopeLookType(int nameId, String scope) {
			super(WUtils.getString(nameId));
			mScope = scope;
			setHttpValue(scope);
		}

		@Override
		public String getId() {
			return mScope;
		}
	}
}
