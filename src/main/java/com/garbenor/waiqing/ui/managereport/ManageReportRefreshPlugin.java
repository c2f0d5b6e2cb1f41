package com.garbenor.waiqing.ui.managereport;

/**
 * A function whose management report is refreshed by an event of its own code.
 */
public interface ManageReportRefreshPlugin {
	public String getRefreshManageReportEventCode();
}
