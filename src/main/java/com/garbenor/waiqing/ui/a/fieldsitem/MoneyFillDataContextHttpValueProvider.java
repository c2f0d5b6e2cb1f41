/*
 * Formats a fill result's id as a money amount and puts it into the request properties, under
 * "cost" unless the constructor names another key.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MoneyFillDataContextHttpValueProvider implements FillActivity.FillDataContextHttpValueProvider{
	
	private String mHttpKey = "cost";
	
	public MoneyFillDataContextHttpValueProvider(){}
	
	public MoneyFillDataContextHttpValueProvider(String httpKey){
		mHttpKey = httpKey;
	}
	
	@Override
	public void onBuildFillHttpValue(String id, DataContext result,Propertys p) {
		String cost = null;
		try{
			// US symbols force a dot as the decimal separator, and "0.##" keeps at most two
			// decimals and drops trailing zeros: "3.456" gives "3.46" and "3.000" gives "3". If
			// the id does not parse, the caught exception leaves cost null and null is put.
			DecimalFormat df = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
			cost = df.format(Double.parseDouble(result.getId()));
		}catch (Exception e) {
			e.printStackTrace();
		}
		p.put(mHttpKey,cost);
	}
}
