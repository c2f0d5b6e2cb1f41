package com.garbenor.waiqing.ui.photo;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.ui.report.ReportPhotoActivity;
import com.garbenor.waiqing.ui.report.compete.CompeteReportAdapter;

/**
 * The photo reports (fun 18), listed from /photo/list with the drafts above them.
 */
public class PhotoActivity extends ReportPhotoActivity<Photo> {

	@Override
	protected void initReportActivity() {
		initEventAndRunner("/photo/add", "/photo/edit", "/photo/del",
				"/photo/list", new SimpleGetListRunner("/photo/list", Photo.class));
	}

	@Override
	public Class<Photo> getItemClass() {
		return Photo.class;
	}

	@Override
	protected SetBaseAdapter<Photo> onCreateSetAdapter() {
		return new CompeteReportAdapter<Photo>();
	}
}
