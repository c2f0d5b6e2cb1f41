package com.garbenor.waiqing.ui.report.sale;

import android.os.Bundle;

import com.garbenor.waiqing.ui.report.ReportAddRunner;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportModifyRunner;
import com.garbenor.waiqing.ui.report.plugin.FillAutoCopyLastSubmitDataPlugin;

/**
 * Fill screen of a sales report (fun 14): the client, the goods rows (SaleFunctionConfiguration's
 * ReportInfoItemGroupCreator) and the remark, sent to /reportups/daysaleadd (/reportedit/daysaleedit when
 * modifying); the last report can be copied (/reportdetail/daysaledetail).
 */
public class SaleFillActivity extends ReportFillActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initEventRunner("/reportups/daysaleadd", "/reportedit/daysaleedit", 
				new ReportAddRunner("/reportups/daysaleadd"), 
				new ReportModifyRunner("/reportedit/daysaleedit"));
		registerPlugin(new FillAutoCopyLastSubmitDataPlugin(
				"/reportdetail/daysaledetail", Sale.class));
	}
	
	@Override
	public void onAddFieldsItem() {
		super.onAddFieldsItem();
		addRemarkFillItem();
	}
}
