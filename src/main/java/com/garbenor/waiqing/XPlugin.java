package com.garbenor.waiqing;

import android.app.Activity;

/**
 * A mod's entry class (its package's CustomPlugin or CustomActivityPlugin), made by PluginManager
 * from the mod's apk: told when it is loaded, with the activity it was loaded for (null for the app's).
 */
public interface XPlugin {

	public void onPluginLoaded(Activity activity);
}
