package com.garbenor.waiqing.ui.report.date;

import com.garbenor.waiqing.ui.report.storage.StorageDetailActivity;

/**
 * Detail of a production date report (fun 17): the rows of a storage report's detail, read from
 * /reportdetail/datedetail; modified in DateFillActivity, deleted with /reportdel/datedel.
 */
public class DateDetailActivity extends StorageDetailActivity{
	
	@Override
	protected void onInitParams() {
		super.onInitParams();
		detail_url = "/reportdetail/datedetail";
		code_modify = "/reportedit/dateedit";
		code_delete = "/reportdel/datedel";
		detailDataClazz = Date.class;
	}
}
