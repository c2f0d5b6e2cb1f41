/*
 * Sets the list filters of the payment function on top of the shared function configuration, which
 * is built with the function id and its first screen's class.
 */
package com.garbenor.waiqing.ui.report.payment;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleLookRangeFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.TimeFilterItem;
import com.garbenor.waiqing.ui.common_module.R;

import java.util.List;

/**
 * The payment (collection) function (fun 100): the clients' payment records, filtered by look
 * range and time.
 */
public class PaymentFunctionConfiguration extends FunctionConfiguration{

	public PaymentFunctionConfiguration(String funId, Class<?> tabActivityClass) {
		super(funId, tabActivityClass);
	}
	
	@Override
	public void onCreateFilterItems(BaseActivity activity, List<FilterItem> filterItems) {
		// The filters keep the order they are added in: the look range first, then a time filter
		// on the "time" key with the localized time label.
		filterItems.add(new SimpleLookRangeFilterItem());
		filterItems.add(new TimeFilterItem("time", activity.getString(R.string.time)));
	}
}
