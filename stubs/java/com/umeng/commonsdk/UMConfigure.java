/*
 * Stand-in for Umeng's analytics set-up (com.umeng.umsdk:common), an outside analytics service: the
 * served SDK's classes fail bytecode verification under the test JVM. It checks the app key the app
 * starts it with; MobclickAgent reports nothing before init.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

	public static final int DEVICE_TYPE_PHONE = 1;

	private static boolean sInit;

	/**
	 * Before the user agrees to the privacy policy: nothing is reported yet.
	 */
	public static void preInit(Context context, String appkey, String channel) {
		check(appkey);
	}

	public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
		check(appkey);
		sInit = true;
	}

	private static void check(String appkey) {
		if (appkey == null || appkey.length() == 0) {
			throw new IllegalArgumentException("no app key");
		}
	}

	public static boolean isInit() {
		return sInit;
	}
}
