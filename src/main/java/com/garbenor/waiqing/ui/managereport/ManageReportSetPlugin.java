package com.garbenor.waiqing.ui.managereport;

/**
 * A manager (XApplication.getManagers) whose reports the management centre can show: it registers
 * its items on the report set screen (ManageReportSetActivity.registerSetItem).
 */
public interface ManageReportSetPlugin {
	public void onAddSetItem(ManageReportSetActivity activity);
}
