package com.garbenor.waiqing.ui.managereport;

/**
 * The management centre's reports: refreshCode is the event run to have them load again.
 */
public class ManageReportManager {
	public static final String refreshCode = "manage_report_refresh";
}
