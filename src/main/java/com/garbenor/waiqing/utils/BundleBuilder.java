/*
 * Each put stores into one Bundle and returns the builder for chaining; build returns that same
 * Bundle, so later puts still change it.
 */
package com.garbenor.waiqing.utils;

import android.os.Bundle;

/**
 * Builds a Bundle in one expression.
 */
public class BundleBuilder {

	private final Bundle mBundle = new Bundle();

	public BundleBuilder putString(String key, String value){
		mBundle.putString(key, value);
		return this;
	}

	public BundleBuilder putBoolean(String key, boolean value){
		mBundle.putBoolean(key, value);
		return this;
	}

	public BundleBuilder putLong(String key, long value){
		mBundle.putLong(key, value);
		return this;
	}

	public Bundle build(){
		return mBundle;
	}
}
