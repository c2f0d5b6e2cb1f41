package com.garbenor.waiqing.ui.report.compete;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.report.ReportPhotoActivity;

/**
 * The competitor reports (fun 23), listed from /reportlist/competelist with the drafts above them.
 */
public class CompeteActivity extends ReportPhotoActivity<Compete> {

	@Override
	protected void initReportActivity() {
		initEventAndRunner("/reportups/competeadd", "/reportedit/competeedit", "/reportdel/competedel",
				"/reportlist/competelist", new SimpleGetListRunner("/reportlist/competelist", Compete.class));
	}

	@Override
	public Class<Compete> getItemClass() {
		return Compete.class;
	}

	@Override
	protected SetBaseAdapter<Compete> onCreateSetAdapter() {
		return new CompeteReportAdapter<Compete>();
	}
}
