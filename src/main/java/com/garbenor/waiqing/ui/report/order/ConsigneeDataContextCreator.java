package com.garbenor.waiqing.ui.report.order;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;

/**
 * An order's consignee row from its values (consignee, consignee_phone, consignee_address): shown
 * as "name,phone,address", with the Consignee as its item (as ConsigneeFillActivity returns it).
 */
public class ConsigneeDataContextCreator implements ValuesDataContextCreator{

	@Override
	public DataContext createDataContext(Propertys propertys) {
		ConsigneeFillActivity.Consignee c = new ConsigneeFillActivity.Consignee(
				propertys.getStringValue("consignee"), 
				propertys.getStringValue("consignee_address"), 
				propertys.getStringValue("consignee_phone"));
		DataContext dc = new DataContext(c.getShowString(), c.getShowString());
		dc.setItem(c);
		return dc;
	}
}
