package com.garbenor.waiqing.activity.fun;

/**
 * Told the id it was registered for (FieldsBaseActivity.registerIdPlugin).
 */
public interface IdPluginCallback {
	public void pluginRegistered(String id);
}
