/*
 * String helpers for entering goods quantities. They step a decimal count up or down by one with
 * clamping, and trim all-zero fractions for display.
 */
package com.garbenor.waiqing.ui.report.goods;

import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import java.math.BigDecimal;

public class GoodsCountHelper {

	public static void setInputType(EditText et){
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}
	
	/**
	 * Empty input gives "1". Otherwise BigDecimal adds exactly: "2.5" with max 10 gives "3.5",
	 * while "9.5" gives "10". Non-numeric input throws NumberFormatException.
	 */
	public static String add(String str,int max){
		if(TextUtils.isEmpty(str)){
			return "1";
		}
		
		BigDecimal bd = new BigDecimal(str).add(new BigDecimal("1"));
		
		if(bd.floatValue() > max){
			return String.valueOf(max);
		}
		
		return bd.toString();
	}
	
	/**
	 * Empty input gives "0" whatever min is. With min 0, "0.5" gives "0" because -0.5 is below
	 * min.
	 */
	public static String reduce(String str,int min){
		if(TextUtils.isEmpty(str)){
			return "0";
		}
		
		BigDecimal bd = new BigDecimal(str).subtract(new BigDecimal("1"));
		
		if(bd.floatValue() < min){
			return String.valueOf(min);
		}
		
		return bd.toString();
	}
	
	public static String floatToString(float f){
		return formatString(String.valueOf(f));
	}
	
	// strips the fractional part when it consists only of zeros
	public static String formatString(String f){
		int index = f.indexOf(".");
		if(index >= 0){
			String right = f.substring(index + 1);
			boolean zero = true;
			for(int i = 0,size = right.length();i < size;++i){
				if(right.charAt(i) != '0'){
					zero = false;
					break;
				}
			}
			if(zero){
				f = f.substring(0, index);
			}
		}
		return f;
	}
	
	public static String formatCharSequence(CharSequence cs){
		if(TextUtils.isEmpty(cs))
			return "0";
		else
			return formatString(cs.toString());
	}
}
