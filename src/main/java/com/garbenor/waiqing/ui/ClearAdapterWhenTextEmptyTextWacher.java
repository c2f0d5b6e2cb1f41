/*
 * A TextWatcher that empties the given adapter whenever the box's text, once trimmed, is empty.
 * Only afterTextChanged acts.
 */
package com.garbenor.waiqing.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.garbenor.adapter.SetBaseAdapter;

/**
 * Empties a search result list when its search box is emptied.
 */
public class ClearAdapterWhenTextEmptyTextWacher implements TextWatcher{

	private SetBaseAdapter<?> mAdapter;
	
	public ClearAdapterWhenTextEmptyTextWacher(SetBaseAdapter<?> adapter){
		mAdapter = adapter;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Because of trim, a box holding just spaces clears the list too.
		if(TextUtils.isEmpty(s.toString().trim())){
			mAdapter.clear();
		}
	}
}
