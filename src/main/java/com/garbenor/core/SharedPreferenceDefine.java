/*
 * Reads and writes typed settings by key in the one private file named PREFERENCE_NAME. Each
 * getter returns defValue for an absent key, and each call fetches the file again through the
 * application's context.
 */
package com.garbenor.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file. Subclasses add their key names.
 */
public class SharedPreferenceDefine {

	public static final String PREFERENCE_NAME = "xapplication";

	protected static SharedPreferences getSharedPreferences() {
		return XApplication.getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringValue(String key, String defValue) {
		return getSharedPreferences().getString(key, defValue);
	}

	/**
	 * apply() changes the in-memory values at once, so a following get sees the new value, but
	 * writes the file in the background and reports no failure.
	 */
	public static void setStringValue(String key, String value) {
		getSharedPreferences().edit().putString(key, value).apply();
	}

	public static boolean getBooleanValue(String key, boolean defValue) {
		return getSharedPreferences().getBoolean(key, defValue);
	}

	public static void setBooleanValue(String key, boolean value) {
		getSharedPreferences().edit().putBoolean(key, value).apply();
	}

	/**
	 * A key stored with another type makes the getter throw ClassCastException rather than return
	 * defValue.
	 */
	public static int getIntValue(String key, int defValue) {
		return getSharedPreferences().getInt(key, defValue);
	}

	public static void setIntValue(String key, int value) {
		getSharedPreferences().edit().putInt(key, value).apply();
	}

	public static long getLongValue(String key, long defValue) {
		return getSharedPreferences().getLong(key, defValue);
	}

	public static void setLongValue(String key, long value) {
		getSharedPreferences().edit().putLong(key, value).apply();
	}

	public static void remove(String key) {
		getSharedPreferences().edit().remove(key).apply();
	}
}
