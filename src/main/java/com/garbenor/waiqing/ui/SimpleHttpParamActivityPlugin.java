package com.garbenor.waiqing.ui;

import java.util.HashMap;

/**
 * Adds one fixed key and value to the screen's requests.
 */
public class SimpleHttpParamActivityPlugin implements HttpParamActivityPlugin{

	private String mKey;
	private String mValue;
	
	public SimpleHttpParamActivityPlugin(String key, String value){
		mKey = key;
		mValue = value;
	}
	
	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		params.put(mKey, mValue);
	}
}
