package com.garbenor.waiqing.ui.report.display;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.report.ReportPhotoActivity;
import com.garbenor.waiqing.ui.report.compete.CompeteReportAdapter;

/**
 * The display reports (fun 22), listed from /reportlist/exhibitlist with the drafts above them.
 */
public class DisplayActivity extends ReportPhotoActivity<Display> {

	@Override
	protected void initReportActivity() {
		initEventAndRunner("/reportups/exhibitadd", "/reportedit/exhibitedit", "/reportdel/exhibitdel",
				"/reportlist/exhibitlist", new SimpleGetListRunner("/reportlist/exhibitlist", Display.class));
	}

	@Override
	public Class<Display> getItemClass() {
		return Display.class;
	}

	@Override
	protected SetBaseAdapter<Display> onCreateSetAdapter() {
		return new CompeteReportAdapter<Display>();
	}
}
