package com.garbenor.waiqing.ui.report.display;

import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.ReportInfoItemGroupCreator;
import com.garbenor.waiqing.ui.report.ReportPhotoFunctionConfiguration;

/**
 * The display (shelf execution) report, fun 22: a photo report whose records are Display items
 * with their goods rows (DisplayInfoItemGroupCreator), filled in DisplayFillActivity, kept as
 * drafts.
 */
public class DisplayFunctionConfiguration extends ReportPhotoFunctionConfiguration {

	public DisplayFunctionConfiguration(String funId, Class<?> tabActivityClass) {
		super(funId, tabActivityClass);
		setReflectPrefix(Display.class.getName());
		setShortNameId(R.string.report_display_chenlie_tab);
		// the goods rows of a display report (mer_list), each with its count and deadlines
		getInterfaceHelper().setInterface(ReportInfoItemGroupCreator.class, new DisplayInfoItemGroupCreator("mer_number"));
	}
}
