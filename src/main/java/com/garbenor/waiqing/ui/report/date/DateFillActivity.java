/*
 * Sets up the date report form. It registers add and edit runners for the date report codes
 * through initEventRunner, plus a plugin that copies data from the last submitted date detail into
 * the form.
 */
package com.garbenor.waiqing.ui.report.date;

import android.os.Bundle;

import com.garbenor.waiqing.ui.report.ReportAddRunner;
import com.garbenor.waiqing.ui.report.ReportFillActivity;
import com.garbenor.waiqing.ui.report.ReportModifyRunner;
import com.garbenor.waiqing.ui.report.plugin.FillAutoCopyLastSubmitDataPlugin;

public class DateFillActivity extends ReportFillActivity{
	
	
	@Override
	protected void onCreate(Bundle instance){
		super.onCreate(instance);
		initEventRunner("/reportups/dateadd", "/reportedit/dateedit", 
				new ReportAddRunner("/reportups/dateadd"), 
				new ReportModifyRunner("/reportedit/dateedit"));
		registerPlugin(new FillAutoCopyLastSubmitDataPlugin(
				"/reportdetail/datedetail", Date.class));
	}
}
