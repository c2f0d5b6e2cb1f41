package com.garbenor.waiqing.ui.report.arrival;

import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.ui.report.ReportInfoItemGroupCreator;
import com.garbenor.waiqing.ui.common_module.R;

/**
 * The goods arrival report, fun 16: a client's arrival of an ordered delivery (Arrival records,
 * filled in ArrivalFillActivity), kept as drafts of Arrival.
 */
public class ArrivalFunctionConfiguration extends FunctionConfiguration {

	public ArrivalFunctionConfiguration(String funId, Class<?> tabActivityClass) {
		super(funId, tabActivityClass);
		setShortNameId(R.string.report_arrival);
		setHasDraft(true);
		// the arrival's goods rows, each sent with its arrival_number
		getInterfaceHelper().setInterface(ReportInfoItemGroupCreator.class, new ArrivalInfoItemGroupCreator("arrival_number"));
	}

	@Override
	public Class<? extends BaseItem> getDraftClass() {
		return hasDraft() ? Arrival.class : null;
	}
}
