package com.garbenor.waiqing.ui.report.order;

import android.text.TextUtils;

import java.math.BigDecimal;

/**
 * Helpers of the order screens.
 */
public class OrderUtils {
	
	/**
	 * A money amount as a BigDecimal: 0 for an empty or unreadable text.
	 */
	public static BigDecimal createBigDecimal(String value){
		if(TextUtils.isEmpty(value)){
			return BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(value.trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}
}
