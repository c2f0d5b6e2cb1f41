package com.garbenor.common.jsbridge;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.web.NativeMethodHelper;

/**
 * A set of JS functions of a web screen: its public methods annotated with
 * WebNativeMethodAnnotation are registered as bridge handlers under their funName (see
 * NativeMethodHelper.registerCustomFun), and it replies to the page through mNativeMethodHelper.
 * It is a plugin of the web screen.
 */
public class BaseCustomJSFunPlugin extends ActivityPlugin<BaseActivity> {

	/**
	 * Null until setNativeMethodHelper is called.
	 */
	protected NativeMethodHelper mNativeMethodHelper;

	public void setNativeMethodHelper(NativeMethodHelper helper) {
		mNativeMethodHelper = helper;
	}
}
