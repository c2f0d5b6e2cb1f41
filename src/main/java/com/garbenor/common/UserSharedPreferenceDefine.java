/*
 * Reads and writes typed values in a preference file that is chosen again on every call from the
 * current local user, so switching users takes effect at once.
 */
package com.garbenor.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbenor.core.XApplication;

/**
 * Settings kept per user: each logged-in user (XApplication.GetLocalUser) has a preference file
 * of its own, so one user's settings don't carry over to another on the same phone.
 */
public class UserSharedPreferenceDefine {

	private static SharedPreferences getSharedPreferences() {
		String user = XApplication.GetLocalUser();
		// The file name is user_ followed by the user; a null user gives the file named user_ with
		// nothing after it, which is shared by all use without a user.
		return XApplication.getApplication().getSharedPreferences("user_" + (user == null ? "" : user),
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns defValue when the key is absent; a key stored with another type throws
	 * ClassCastException, as SharedPreferences does.
	 */
	public static String getStringValue(String key, String defValue) {
		return getSharedPreferences().getString(key, defValue);
	}

	public static void setStringValue(String key, String value) {
		// apply writes to disk in the background, while the new value can be read back at once.
		getSharedPreferences().edit().putString(key, value).apply();
	}

	public static boolean getBoolValue(String key, boolean defValue) {
		return getSharedPreferences().getBoolean(key, defValue);
	}

	public static void setBoolValue(String key, boolean value) {
		getSharedPreferences().edit().putBoolean(key, value).apply();
	}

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
}
