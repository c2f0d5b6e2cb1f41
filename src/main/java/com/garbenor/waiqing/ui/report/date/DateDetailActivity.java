package com.garbenor.waiqing.ui.report.date;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.report.storage.StorageDetailActivity;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

/**
 * Detail of a production date report (fun 17): the client, each goods with its amount and
 * production date (DateDetailViewProvider), the remark, who and when, read from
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
	
	@Override
	public InfoItemGroupAdapter.InfoItemGroup onInitModifyInfoItemGroup(InfoItemGroupFieldsItem.SubDataProtocol subDataProtocol) {
		Date row = (Date)subDataProtocol;
		InfoItemGroupAdapter.InfoItemGroup group = new InfoItemGroupAdapter.InfoItemGroup(row.mer_id);
		DataContext dc = new DataContext(row.mer_number, row.mer_number);
		dc.setValue("date_count", row.mer_number);
		long deadline = (long)WUtils.safeParseDouble(row.deadline);
		dc.setValue("date_time", deadline > 0 ? DateFormatUtils.getBarsYMd().format(deadline * 1000) : "");
		new SimpleFieldsItem(group.buildSubId("goods"), row.getDeclaredGoods())
			.setInfoItemViewProvider(new DateDetailViewProvider())
			.setDataContext(dc)
			.addToBuild(group);
		return group;
	}
}
