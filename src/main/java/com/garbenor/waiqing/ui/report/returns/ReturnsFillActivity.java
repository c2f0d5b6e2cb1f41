package com.garbenor.waiqing.ui.report.returns;

import android.os.Bundle;

import com.garbenor.waiqing.ui.report.ReportAddRunner;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportModifyRunner;
import com.garbenor.waiqing.ui.report.plugin.FillAutoCopyLastSubmitDataPlugin;

/**
 * Fill screen of a returns report (fun 15): the client, the goods rows (ReturnsFunctionConfiguration's
 * ReportInfoItemGroupCreator) and the remark, sent to /reportups/returnadd (/reportedit/returnedit when
 * modifying); the last report can be copied (/reportdetail/returndetail).
 */
public class ReturnsFillActivity extends ReportFillActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initEventRunner("/reportups/returnadd", "/reportedit/returnedit", 
				new ReportAddRunner("/reportups/returnadd"), 
				new ReportModifyRunner("/reportedit/returnedit"));
		registerPlugin(new FillAutoCopyLastSubmitDataPlugin(
				"/reportdetail/returndetail", Returns.class));
	}
	
	@Override
	public void onAddFieldsItem() {
		super.onAddFieldsItem();
		addRemarkFillItem();
	}
}
