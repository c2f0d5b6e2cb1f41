package com.garbenor.waiqing.ui;

import android.widget.EditText;

import com.garbenor.utils.SystemUtils;

import java.util.HashMap;

/**
 * Adds the trimmed text of a search box to the screen's requests, under "keyword" unless another
 * key is set. An empty box adds nothing.
 */
public class EditTextHttpParamActivityPlugin implements HttpParamActivityPlugin{

	private EditText mEditText;
	private String mHttpKey = "keyword";
	
	public EditTextHttpParamActivityPlugin(EditText editText){
		mEditText = editText;
	}
	
	public EditTextHttpParamActivityPlugin setHttpKey(String key){
		mHttpKey = key;
		return this;
	}
	
	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		String text = SystemUtils.getTrimText(mEditText);
		if(text != null && text.length() > 0){
			params.put(mHttpKey, text);
		}
	}
}
