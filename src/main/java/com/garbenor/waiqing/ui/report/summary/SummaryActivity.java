package com.garbenor.waiqing.ui.report.summary;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.garbenor.adapter.SetBaseAdapter;

import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.ReportPhotoActivity;
import com.garbenor.waiqing.ui.report.compete.CompeteReportAdapter;

/**
 * The visit summaries (fun 29), listed from /reportlist/summalist with the drafts above them; the
 * list is loaded again when a summary is modified or deleted. A draft opens in its fill screen, a
 * summary of the server in its detail screen.
 */
public class SummaryActivity extends ReportPhotoActivity<Summary> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addDraftUploadBtn();
	}

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.report_summary;
	}

	@Override
	protected void initReportActivity() {
		initEventAndRunner("/reportups/summaadd", "/reportedit/summaedit", "/reportdel/summadel",
				"/reportlist/summalist", new SimpleGetListRunner("/reportlist/summalist", Summary.class));
	}

	@Override
	public Class<Summary> getItemClass() {
		return Summary.class;
	}

	@Override
	protected SetBaseAdapter<Summary> onCreateSetAdapter() {
		return new CompeteReportAdapter<Summary>();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object itemObj, View view) {
		Summary summary = (Summary) itemObj;
		if (!launchDraftOrOfflineModify(summary)) {
			launchDetailActivity(summary);
		}
	}
}
