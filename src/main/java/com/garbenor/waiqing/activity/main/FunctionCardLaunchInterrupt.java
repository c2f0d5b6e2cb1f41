package com.garbenor.waiqing.activity.main;

import com.garbenor.core.BaseActivity;

/**
 * A fun id plugin that may take over the opening of its function from the home card: true when
 * it opened something itself.
 */
public interface FunctionCardLaunchInterrupt {

	public boolean launchFunctionActivityInterrupt(String funId, BaseActivity activity);
}
