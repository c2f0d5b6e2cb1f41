package com.garbenor.waiqing.ui.report.date;

import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.ui.a.fieldsitem.ChooseTimeInfoItemLaunchProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.TimeValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.Report;
import com.garbenor.waiqing.ui.report.ReportInfoItemGroupCreator;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

/**
 * The production date report, fun 17: goods rows with their production dates (Date records,
 * filled in DateFillActivity), kept as drafts of Date.
 */
public class DateFunctionConfiguration extends FunctionConfiguration {

	public DateFunctionConfiguration(String funId, Class<?> tabActivityClass) {
		super(funId, tabActivityClass);
		setHasDraft(true);
		// each goods row: the goods and its mer_number, its production date (deadline, seconds)
		getInterfaceHelper().setInterface(ReportInfoItemGroupCreator.class, new ReportInfoItemGroupCreator("mer_number"){
			@Override
			public Report createDefaultItem() {
				return new Date("default");
			}
			
			@Override
			protected void createGroupItemAdapter(FillActivity activity, InfoItemGroupAdapter.InfoItemGroup infoItemGroup, Report report, boolean goToEdit) {
				super.createGroupItemAdapter(activity, infoItemGroup, report, goToEdit);
				ChooseTimeInfoItemLaunchProvider provider = new ChooseTimeInfoItemLaunchProvider(
						new TimeValuesDataContextCreator("deadline").setDateFormat(DateFormatUtils.getBarsYMd()), false);
				long deadline = (long)WUtils.safeParseDouble(report.mPropertys.getStringValue("deadline"));
				new SimpleFieldsItem(infoItemGroup.buildSubId("deadline"), R.string.report_date_product_date)
					.setLaunchProvider(provider)
					.setValuesDataContextCreator(provider.getTimeValuesDataContextCreator())
					.setDataContext(deadline > 0 ? provider.buildDataContext(deadline) : null)
					.setHttpProvider(new FillActivity.SimpleFillDataContextHttpValueProvider("deadline"))
					.addToBuild(infoItemGroup);
			}
		});
	}

	@Override
	public Class<? extends BaseItem> getDraftClass() {
		return hasDraft() ? Date.class : null;
	}
}
