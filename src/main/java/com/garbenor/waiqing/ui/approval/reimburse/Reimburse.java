package com.garbenor.waiqing.ui.approval.reimburse;

import com.garbenor.waiqing.ui.approval.ApplyItem;

/**
 * A reimbursement request (/restitution/details); its costs are the ApplyItem's data rows.
 */
public class Reimburse extends ApplyItem {

	private static final long serialVersionUID = 1L;

	public Reimburse(String id) {
		super(id);
	}
}
