package com.garbenor.waiqing.ui.shopinspection;

import com.garbenor.waiqing.activity.fun.BaseItem;

/**
 * A store of an inspection day: when the staff arrived and left (seconds, 0 = not signed) and how
 * many of each report were made there.
 */
public class StoreBaseItem extends BaseItem {

	private static final long serialVersionUID = 1L;

	public long arrive_shop_time;
	public long leave_shop_time;
	public int order_num;
	public int storage_num;
	public int daysale_num;
	public int return_num;
	public int arrival_num;
	public int date_num;
	public int exhibit_num;
	public int compete_num;
	public int photo_num;
	public int summa_num;

	public StoreBaseItem(String id) {
		super(id);
	}
}
