package com.garbenor.waiqing.ui.approval.travel;

import android.text.TextUtils;

import com.garbenor.waiqing.ui.approval.ApplyItem;

/**
 * A travel request (function 3): its reason (explain) and period.
 */
public class Travel extends ApplyItem {

	private static final long serialVersionUID = 1L;

	public Travel(String id) {
		super(id);
	}

	/**
	 * The reason and the period, as a linked request is named ("拜访客户  5-6~5-8").
	 */
	public String getDescribe() {
		if(TextUtils.isEmpty(explain)){
			return getApplyInfo();
		}
		return explain + "  " + getApplyInfo();
	}
}
