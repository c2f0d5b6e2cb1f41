package com.garbenor.waiqing.ui.report.storage;

import android.os.Bundle;

import com.garbenor.waiqing.ui.report.ReportAddRunner;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportModifyRunner;
import com.garbenor.waiqing.ui.report.plugin.FillAutoCopyLastSubmitDataPlugin;

/**
 * Fill screen of a storage report (fun 13): the client, the goods rows (StorageFunctionConfiguration's
 * ReportInfoItemGroupCreator) and the remark, sent to /reportups/storageadd (/reportedit/storageedit when
 * modifying); the last report can be copied (/reportdetail/storagedetail).
 */
public class StorageFillActivity extends ReportFillActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initEventRunner("/reportups/storageadd", "/reportedit/storageedit", 
				new ReportAddRunner("/reportups/storageadd"), 
				new ReportModifyRunner("/reportedit/storageedit"));
		registerPlugin(new FillAutoCopyLastSubmitDataPlugin(
				"/reportdetail/storagedetail", Storage.class));
	}
	
	@Override
	public void onAddFieldsItem() {
		super.onAddFieldsItem();
		addRemarkFillItem();
	}
}
