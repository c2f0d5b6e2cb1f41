package com.garbenor.core.http;

import java.util.HashMap;

/**
 * Builds the HashMap of http values that runners turn into request params; booleans go as "1"
 * and "0".
 */
public class HttpMapValueBuilder {

	private final HashMap<String, String> mValues = new HashMap<String, String>();

	public HttpMapValueBuilder put(String key, String value) {
		mValues.put(key, value);
		return this;
	}

	public HttpMapValueBuilder put(String key, boolean value) {
		mValues.put(key, value ? "1" : "0");
		return this;
	}

	public HashMap<String, String> build() {
		return mValues;
	}
}
