/*
 * Formats the context's id, parsed as a double, as a money string with at most two decimals, and
 * stores it under a request key that defaults to "cost".
 */
package com.garbenor.waiqing.ui.a.fieldsitem.dataconvert;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MoneyFillDataContextHttpValueProvider implements FillActivity.FillDataContextHttpValueProvider{
	
	private String mHttpKey;
	
	public MoneyFillDataContextHttpValueProvider() {
		this("cost");
	}
	
	public MoneyFillDataContextHttpValueProvider(String httpKey) {
		mHttpKey = httpKey;
	}

	@Override
	public void onBuildFillHttpValue(String key, DataContext dcm,
			Propertys values) {
		String cost;
		try{
			// Locale.US symbols force a dot as decimal separator, and "0.##" drops trailing zeros,
			// so "12.50" becomes "12.5". An unparsable id stores null.
			cost = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US)).format(Double.parseDouble(dcm.getId()));
		}catch(Exception e){
			e.printStackTrace();
			cost = null;
		}
		values.put(mHttpKey, cost);
	}

}
