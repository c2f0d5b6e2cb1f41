package com.garbenor.waiqing.ui.managereport;

import java.util.List;

/**
 * Reorders the groups of item keys on the report set screen (one group per ManageReportSetPlugin).
 */
public interface ManageReportSetSortPlugin {
	public void onSortManageReportSet(List<List<String>> keyGroups);
}
