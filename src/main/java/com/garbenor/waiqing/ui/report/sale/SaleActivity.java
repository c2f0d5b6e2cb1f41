package com.garbenor.waiqing.ui.report.sale;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.report.ReportPhotoActivity;
import com.garbenor.waiqing.ui.report.compete.CompeteReportAdapter;

/**
 * The sales reports (fun 14), listed from /reportlist/daysalelist with the drafts above them.
 */
public class SaleActivity extends ReportPhotoActivity<Sale> {

	@Override
	protected void initReportActivity() {
		initEventAndRunner("/reportups/daysaleadd", "/reportedit/daysaleedit", "/reportdel/daysaledel",
				"/reportlist/daysalelist", new SimpleGetListRunner("/reportlist/daysalelist", Sale.class));
	}

	@Override
	public Class<Sale> getItemClass() {
		return Sale.class;
	}

	@Override
	protected SetBaseAdapter<Sale> onCreateSetAdapter() {
		return new CompeteReportAdapter<Sale>();
	}
}
