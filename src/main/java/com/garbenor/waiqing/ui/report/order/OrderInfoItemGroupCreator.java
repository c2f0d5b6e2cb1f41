package com.garbenor.waiqing.ui.report.order;

import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.report.Report;
import com.garbenor.waiqing.ui.report.ReportInfoItemGroupCreator;
import com.garbenor.waiqing.ui.report.goods.Goods;
import com.garbenor.waiqing.utils.WUtils;

/**
 * How an order builds its goods rows (Order): a row keeps its amount under the given key, the goods'
 * single price (sin_price) and the row's price (sin_price x amount, the price the order's total adds up).
 */
public class OrderInfoItemGroupCreator extends ReportInfoItemGroupCreator {

	public OrderInfoItemGroupCreator(String amountHttpKeyName) {
		super(amountHttpKeyName);
	}

	@Override
	public Report createDefaultItem() {
		return new Order("default");
	}

	@Override
	public boolean onBuildGoodsPropertys(Propertys propertys, Goods goods) {
		super.onBuildGoodsPropertys(propertys, goods);
		if (!propertys.hasValue("sin_price")) {
			propertys.put("sin_price", WUtils.formatPrice(goods.getGoodsPrice()));
		}
		putRowPrice(propertys);
		return true;
	}

	@Override
	public void onGoodsAmountChanged(String count, Propertys item) {
		super.onGoodsAmountChanged(count, item);
		putRowPrice(item);
	}

	private void putRowPrice(Propertys item) {
		double price = WUtils.safeParseDouble(item.getStringValue("sin_price"))
				* WUtils.safeParseDouble(item.getStringValue(getAmountHttpKeyName()));
		item.put("price", WUtils.formatPrice(price));
	}
}
