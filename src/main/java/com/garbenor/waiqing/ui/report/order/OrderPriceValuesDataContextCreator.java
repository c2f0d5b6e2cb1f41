package com.garbenor.waiqing.ui.report.order;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;

/**
 * An order's paid amount with the rebate rate it was worked out at: the order's discount_ratio
 * (above 0) goes with it as deposite_rate (the rate the rebate button shows and sends again as
 * discount_ratio) and as discount_ratio (a value read from the order, not a new rebate).
 */
public class OrderPriceValuesDataContextCreator extends SimpleValuesDataContextCreator{

	public OrderPriceValuesDataContextCreator(String key) {
		super(key);
	}
	
	@Override
	public DataContext createDataContext(Propertys p) {
		DataContext dc = super.createDataContext(p);
		int rate = p.getIntValue("discount_ratio");
		if(rate > 0){
			dc.setValue("deposite_rate", rate);
			dc.setValue("discount_ratio", rate);
		}
		return dc;
	}
}
