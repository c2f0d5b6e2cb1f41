package com.garbenor.common.jsbridge;

import com.garbenor.core.BaseActivity;

/**
 * An application manager (XApplication.addManager) that gives each web screen its JS functions
 * (null for none).
 */
public interface CustomJSFunPluginCreatorPlugin {

	public BaseCustomJSFunPlugin create(BaseActivity activity);
}
