package com.garbenor.waiqing.ui.report.storage;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.report.ReportPhotoActivity;
import com.garbenor.waiqing.ui.report.compete.CompeteReportAdapter;

/**
 * The storage reports (fun 13), listed from /reportlist/storagelist with the drafts above them.
 */
public class StorageActivity extends ReportPhotoActivity<Storage> {

	@Override
	protected void initReportActivity() {
		initEventAndRunner("/reportups/storageadd", "/reportedit/storageedit", "/reportdel/storagedel",
				"/reportlist/storagelist", new SimpleGetListRunner("/reportlist/storagelist", Storage.class));
	}

	@Override
	public Class<Storage> getItemClass() {
		return Storage.class;
	}

	@Override
	protected SetBaseAdapter<Storage> onCreateSetAdapter() {
		return new CompeteReportAdapter<Storage>();
	}
}
