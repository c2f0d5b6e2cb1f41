package com.garbenor.waiqing.ui.report.goods;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import java.math.BigDecimal;

/**
 * Keeps a typed goods count within the maximum: a larger number is replaced by the maximum. Text
 * that is not a number is left as typed; subclasses handle an emptied field.
 */
public class GoodsCountInputTextWatcher implements TextWatcher {

	private final int mMaxCount;

	public GoodsCountInputTextWatcher(int maxCount) {
		mMaxCount = maxCount;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String str = s.toString();
		if (TextUtils.isEmpty(str)) {
			return;
		}
		try {
			if (new BigDecimal(str).compareTo(new BigDecimal(mMaxCount)) > 0) {
				s.replace(0, s.length(), String.valueOf(mMaxCount));
			}
		} catch (NumberFormatException e) {
		}
	}
}
