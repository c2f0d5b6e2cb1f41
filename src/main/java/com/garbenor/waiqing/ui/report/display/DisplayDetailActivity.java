package com.garbenor.waiqing.ui.report.display;

import com.garbenor.waiqing.ui.report.storage.StorageDetailActivity;

/**
 * Detail of a display report (fun 22): the rows of a storage report's detail (under mer_list), read from
 * /reportdetail/exhibitdetail; modified in DisplayFillActivity, deleted with /reportdel/exhibitdel.
 */
public class DisplayDetailActivity extends StorageDetailActivity{
	
	@Override
	protected void onInitParams() {
		super.onInitParams();
		detail_url = "/reportdetail/exhibitdetail";
		code_modify = "/reportedit/exhibitedit";
		code_delete = "/reportdel/exhibitdel";
		detailDataClazz = Display.class;
	}
	
	@Override
	protected String getGoodsKey() {
		return "mer_list";
	}
}
