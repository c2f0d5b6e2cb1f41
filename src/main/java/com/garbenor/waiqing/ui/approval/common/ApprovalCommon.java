package com.garbenor.waiqing.ui.approval.common;

import com.garbenor.waiqing.ui.approval.ApplyItem;

/**
 * A generic approval request (function 106): the values of its template's fields (the record's
 * custom fields), its submitter, approvers and process.
 */
public class ApprovalCommon extends ApplyItem {

	private static final long serialVersionUID = 1L;

	public ApprovalCommon(String id) {
		super(id);
	}
}
