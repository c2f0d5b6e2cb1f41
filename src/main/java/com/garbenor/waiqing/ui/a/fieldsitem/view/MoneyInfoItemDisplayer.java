package com.garbenor.waiqing.ui.a.fieldsitem.view;

import android.text.TextUtils;
import android.widget.TextView;

import com.garbenor.waiqing.adapter.InfoItemAdapter;

import java.text.DecimalFormat;

/**
 * Shows an amount with two decimals (12.5 as 12.50); text that is no number is shown as it is.
 */
public class MoneyInfoItemDisplayer implements InfoItemAdapter.InfoItemDisplayer{

	@Override
	public boolean displayInfo(TextView tv, CharSequence info) {
		if(TextUtils.isEmpty(info)){
			return false;
		}
		try{
			tv.setText(new DecimalFormat("0.00").format(Double.parseDouble(info.toString())));
			return true;
		}catch(NumberFormatException e){
			return false;
		}
	}
	
	/**
	 * The amount as shown: two decimals ("12.5" as "12.50"), text that is no number as it is,
	 * nothing for none.
	 */
	public static String formatCostShow(String cost){
		if(TextUtils.isEmpty(cost)){
			return "";
		}
		try{
			return new DecimalFormat("0.00").format(Double.parseDouble(cost));
		}catch(NumberFormatException e){
			return cost;
		}
	}
}
