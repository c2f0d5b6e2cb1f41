package com.garbenor.waiqing.ui.report.date;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.report.ReportPhotoActivity;
import com.garbenor.waiqing.ui.report.compete.CompeteReportAdapter;

/**
 * The production date reports (fun 17), listed from /reportlist/datelist with the drafts above them.
 */
public class DateActivity extends ReportPhotoActivity<Date> {

	@Override
	protected void initReportActivity() {
		initEventAndRunner("/reportups/dateadd", "/reportedit/dateedit", "/reportdel/datedel",
				"/reportlist/datelist", new SimpleGetListRunner("/reportlist/datelist", Date.class));
	}

	@Override
	public Class<Date> getItemClass() {
		return Date.class;
	}

	@Override
	protected SetBaseAdapter<Date> onCreateSetAdapter() {
		return new CompeteReportAdapter<Date>();
	}
}
