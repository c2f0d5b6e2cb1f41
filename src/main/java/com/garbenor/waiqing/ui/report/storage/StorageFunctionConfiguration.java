package com.garbenor.waiqing.ui.report.storage;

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
 * The storage report function (fun 13): its reports are kept as drafts of Storage and its lists are
 * filtered by look range and time.
 */
public class StorageFunctionConfiguration extends FunctionConfiguration{

	public StorageFunctionConfiguration(String funId, Class<?> tabActivityClass) {
		super(funId, tabActivityClass);
		setHasDraft(true);
		// each goods row: the goods and its mer_number
		getInterfaceHelper().setInterface(ReportInfoItemGroupCreator.class, new ReportInfoItemGroupCreator("mer_number"){
			@Override
			public Report createDefaultItem() {
				return new Storage("default");
			}
		});
	}
	
	@Override
	public Class<? extends BaseItem> getDraftClass() {
		return hasDraft() ? Storage.class : null;
	}
	
	@Override
	public void onCreateFilterItems(BaseActivity activity, List<FilterItem> filterItems) {
		filterItems.add(new SimpleLookRangeFilterItem());
		filterItems.add(new TimeFilterItem("time", activity.getString(R.string.time)));
	}
}
