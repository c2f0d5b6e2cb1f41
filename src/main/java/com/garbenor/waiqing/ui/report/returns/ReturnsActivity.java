package com.garbenor.waiqing.ui.report.returns;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.report.ReportPhotoActivity;
import com.garbenor.waiqing.ui.report.compete.CompeteReportAdapter;

/**
 * The returns reports (fun 15), listed from /reportlist/returnlist with the drafts above them.
 */
public class ReturnsActivity extends ReportPhotoActivity<Returns> {

	@Override
	protected void initReportActivity() {
		initEventAndRunner("/reportups/returnadd", "/reportedit/returnedit", "/reportdel/returndel",
				"/reportlist/returnlist", new SimpleGetListRunner("/reportlist/returnlist", Returns.class));
	}

	@Override
	public Class<Returns> getItemClass() {
		return Returns.class;
	}

	@Override
	protected SetBaseAdapter<Returns> onCreateSetAdapter() {
		return new CompeteReportAdapter<Returns>();
	}
}
