package com.garbenor.waiqing.ui.report.payment;

import com.garbenor.waiqing.activity.fun.PerspectiveTab2Activity;

/**
 * First screen of the payment function (fun 100): the payment records (PaymentRecordListActivity)
 * under the function's title, with its find button.
 */
public class PaymentTabActivity extends PerspectiveTab2Activity{

	@Override
	protected void onInitTab(boolean bLeaderPerspective) {
		initTab(PaymentRecordListActivity.class, bLeaderPerspective);
	}
}
