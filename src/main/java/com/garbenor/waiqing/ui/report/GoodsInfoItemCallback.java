package com.garbenor.waiqing.ui.report;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;

/**
 * Hands a goods row of a report its goods (the report row, under Extra_Goods) as the row is built,
 * for the goods' picture and name (GoodsInfoViewProvider).
 */
public class GoodsInfoItemCallback implements FieldsItem.InfoItemCallback{
	
	public static final String Extra_Goods = "goods";
	
	private final Report mReport;
	
	public GoodsInfoItemCallback(Report report){
		mReport = report;
	}

	@Override
	public void onInfoItemCreated(FieldsItem fieldsItem, InfoItemAdapter.InfoItem item) {
		item.setExtra(Extra_Goods, mReport);
	}
}
