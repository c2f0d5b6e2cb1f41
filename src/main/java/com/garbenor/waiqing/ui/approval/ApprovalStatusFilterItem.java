package com.garbenor.waiqing.ui.approval;

import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleFilterItem;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * The approval status filter of an approval list: all, waiting ("2"), passed ("1") or rejected
 * ("3"), sent as "status".
 */
public class ApprovalStatusFilterItem extends SimpleFilterItem {

	public ApprovalStatusFilterItem() {
		super("status", WUtils.getString(R.string.approval_status));
		addOtherInfoItem(InfoItem.build("2", WUtils.getString(R.string.approval_wait_approval)));
		addOtherInfoItem(InfoItem.build("1", WUtils.getString(R.string.approval_passed)));
		addOtherInfoItem(InfoItem.build("3", WUtils.getString(R.string.approval_refuse)));
	}
}
