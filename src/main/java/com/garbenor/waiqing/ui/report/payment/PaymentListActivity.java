package com.garbenor.waiqing.ui.report.payment;

import com.garbenor.waiqing.ActivityValueTransfer;

import java.util.HashMap;

/**
 * The payment records of the values it is opened with (a store's records when opened with its
 * cli_id as an http value, ActivityValueTransfer.addHttpMapValue), from /payment/record/list.
 */
public class PaymentListActivity extends PaymentRecordListActivity {

	@Override
	public void onBuildHttpValues(HashMap<String, String> values) {
		super.onBuildHttpValues(values);
		values.putAll(ActivityValueTransfer.getInputHttpMapValue(this));
	}
}
