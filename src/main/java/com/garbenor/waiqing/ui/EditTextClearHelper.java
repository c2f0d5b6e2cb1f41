/*
 * Shows a clear view only while an EditText holds text, and empties the field when that view is
 * tapped. One object is registered as both the text watcher and the click listener, so text
 * changes and taps share the same two fields.
 */
package com.garbenor.waiqing.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class EditTextClearHelper implements TextWatcher,View.OnClickListener{
	EditText mEditText;
	View mView;
	public EditTextClearHelper(EditText et,View clearView){
		mEditText = et;
		mEditText.addTextChangedListener(this);
		
		mView = clearView;
		mView.setOnClickListener(this);
		
		// Registering the watcher does not fire it for text already in the field, so the starting
		// visibility is set here; a prefilled field shows the clear view at once.
		if(mEditText.length() > 0){
			mView.setVisibility(View.VISIBLE);
		}else{
			mView.setVisibility(View.GONE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(TextUtils.isEmpty(s)){
			mView.setVisibility(View.GONE);
		}else{
			mView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onClick(View v) {
		if(v == mView){
			// Clearing the text fires onTextChanged with empty text, which then hides the clear
			// view.
			mEditText.setText(null);
		}
	}

}
