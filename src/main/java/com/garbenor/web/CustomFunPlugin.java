/*
 * Extends the base JS function plugin with a NativeMethodHelper that callers inject through the
 * setter and subclasses read from the protected field.
 */
package com.garbenor.web;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;

public class CustomFunPlugin extends BaseCustomJSFunPlugin{
	
	protected NativeMethodHelper mNativeMethodHelper;
	
	public void setNativeMethodHelper(NativeMethodHelper helper){
		mNativeMethodHelper = helper;
	}
}
