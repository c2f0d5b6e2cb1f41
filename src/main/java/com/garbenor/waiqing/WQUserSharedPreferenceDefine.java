package com.garbenor.waiqing;

import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.im.IMKernel;

/**
 * Preferences of the logged-in user: the same store as SharedPreferenceDefine, each key put
 * after the user's id, so another user on the same phone starts from the defaults.
 */
public class WQUserSharedPreferenceDefine {

	private static String userKey(String key){
		return IMKernel.getLocalUser() + "_" + key;
	}

	public static boolean getBoolValue(String key, boolean defValue){
		return SharedPreferenceDefine.getBooleanValue(userKey(key), defValue);
	}

	public static void setBoolValue(String key, boolean value){
		SharedPreferenceDefine.setBooleanValue(userKey(key), value);
	}

	public static long getLongValue(String key, long defValue){
		return SharedPreferenceDefine.getLongValue(userKey(key), defValue);
	}

	public static void setLongValue(String key, long value){
		SharedPreferenceDefine.setLongValue(userKey(key), value);
	}
}
