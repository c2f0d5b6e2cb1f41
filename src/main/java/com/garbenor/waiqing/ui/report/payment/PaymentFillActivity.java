package com.garbenor.waiqing.ui.report.payment;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.ReportAddRunner;
import com.garbenor.waiqing.ui.report.ReportFillActivity;

import java.util.HashMap;

/**
 * Fill screen of a payment (collection, fun 100): the client, the money paid and the remark, sent
 * to /payment/record/add.
 */
public class PaymentFillActivity extends ReportFillActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFillEventCode("/payment/record/add", null, "id");
		mEventManager.registerEventRunner("/payment/record/add", new ReportAddRunner("/payment/record/add"));
	}
	
	@Override
	public void onAddFieldsItem() {
		super.onAddFieldsItem();
		new SimpleFieldsItem("money", R.string.report_payment_money)
			.setSimpleValuesDataContextCreator()
			.setInfoItemBuilder(FieldsItem.buildEditPriceBuilder())
			.setUseEdit()
			.addToBuild(this);
		addRemarkFillItem();
	}
	
	/**
	 * A payment started from an order (the "order_id" extra) is sent with it.
	 */
	@Override
	protected void onBuildHttpValues(HashMap<String, String> values) {
		super.onBuildHttpValues(values);
		String orderId = getIntent().getStringExtra("order_id");
		if(!TextUtils.isEmpty(orderId)){
			values.put("order_id", orderId);
		}
	}
}
