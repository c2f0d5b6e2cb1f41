package com.garbenor.waiqing.ui.report.sale;

import com.garbenor.waiqing.ui.report.storage.StorageDetailActivity;

/**
 * Detail of a sales report (fun 14): the rows of a storage report's detail, read from
 * /reportdetail/daysaledetail; modified in SaleFillActivity, deleted with /reportdel/daysaledel.
 */
public class SaleDetailActivity extends StorageDetailActivity{
	
	@Override
	protected void onInitParams() {
		super.onInitParams();
		detail_url = "/reportdetail/daysaledetail";
		code_modify = "/reportedit/daysaleedit";
		code_delete = "/reportdel/daysaledel";
		detailDataClazz = Sale.class;
	}
}
