package com.garbenor.waiqing.ui.report.date;

import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.function.FunctionConfiguration;

/**
 * The production date report, fun 17: goods rows with their production dates (Date records,
 * filled in DateFillActivity), kept as drafts of Date.
 */
public class DateFunctionConfiguration extends FunctionConfiguration {

	public DateFunctionConfiguration(String funId, Class<?> tabActivityClass) {
		super(funId, tabActivityClass);
		setHasDraft(true);
	}

	@Override
	public Class<? extends BaseItem> getDraftClass() {
		return hasDraft() ? Date.class : null;
	}
}
