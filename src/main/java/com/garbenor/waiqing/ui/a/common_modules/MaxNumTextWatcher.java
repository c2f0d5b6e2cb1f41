package com.garbenor.waiqing.ui.a.common_modules;

import android.text.Editable;
import android.text.TextWatcher;

import java.math.BigDecimal;

/**
 * Keeps a number typed in a field at most the maximum (none: no limit): a larger number is
 * replaced by the maximum.
 */
public class MaxNumTextWatcher implements TextWatcher{

	private BigDecimal mMaxNum;
	
	public MaxNumTextWatcher(BigDecimal maxNum){
		mMaxNum = maxNum;
	}
	
	public void setMaxNum(BigDecimal maxNum){
		mMaxNum = maxNum;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if(mMaxNum == null || s.length() == 0){
			return;
		}
		try{
			if(new BigDecimal(s.toString()).compareTo(mMaxNum) > 0){
				s.replace(0, s.length(), mMaxNum.toPlainString());
			}
		}catch(NumberFormatException e){
		}
	}
}
