package com.garbenor.waiqing.ui.approval.applyfees;

import com.garbenor.waiqing.ui.approval.ApplyItem;

/**
 * A fee application (/approve/cost/details); its costs are the ApplyItem's data rows.
 */
public class ApplyFees extends ApplyItem {

	private static final long serialVersionUID = 1L;

	public ApplyFees(String id) {
		super(id);
	}
}
