/*
 * Keeps a view disabled until the watched text has a non-whitespace character. The constructor
 * disables it at once, and each change enables it only when the trimmed text is not empty.
 */
package com.garbenor.waiqing.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.garbenor.waiqing.utils.WUtils;

public class ViewEnableTextWatcher implements TextWatcher{
	private View mView;
	public ViewEnableTextWatcher(View v){
		mView = v;
		WUtils.setViewEnable(mView, false);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Trimming makes "   " leave the view disabled, while " a " enables it.
		WUtils.setViewEnable(mView, !TextUtils.isEmpty(
				String.valueOf(s).trim()));
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
