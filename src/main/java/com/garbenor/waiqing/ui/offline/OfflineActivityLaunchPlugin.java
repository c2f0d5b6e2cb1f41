package com.garbenor.waiqing.ui.offline;

import android.app.Activity;

import com.garbenor.waiqing.function.FunIdBasePlugin;
import com.garbenor.waiqing.function.FunctionInfo;

/**
 * A function's own way of opening in offline mode; true when it opened it.
 */
public interface OfflineActivityLaunchPlugin extends FunIdBasePlugin {
	public boolean onInterceptLaunchOfflineActivity(Activity activity, FunctionInfo functionInfo);
}
