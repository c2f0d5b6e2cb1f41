package com.garbenor.waiqing.ui.report.returns;

import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleLookRangeFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.TimeFilterItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.Report;
import com.garbenor.waiqing.ui.report.ReportInfoItemGroupCreator;

import java.util.List;

/**
 * The returns report function (fun 15): its reports are kept as drafts of Returns and its lists are
 * filtered by look range and time.
 */
public class ReturnsFunctionConfiguration extends FunctionConfiguration{

	public ReturnsFunctionConfiguration(String funId, Class<?> tabActivityClass) {
		super(funId, tabActivityClass);
		setHasDraft(true);
		// each goods row: the goods and its mer_num
		getInterfaceHelper().setInterface(ReportInfoItemGroupCreator.class, new ReportInfoItemGroupCreator("mer_num"){
			@Override
			public Report createDefaultItem() {
				return new Returns("default");
			}
		});
	}
	
	@Override
	public Class<? extends BaseItem> getDraftClass() {
		return hasDraft() ? Returns.class : null;
	}
	
	@Override
	public void onCreateFilterItems(BaseActivity activity, List<FilterItem> filterItems) {
		filterItems.add(new SimpleLookRangeFilterItem());
		filterItems.add(new TimeFilterItem("time", activity.getString(R.string.time)));
	}
}
