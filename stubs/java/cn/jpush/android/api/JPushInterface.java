/*
 * Stand-in for the JPush Android SDK (cn.jpush.android.api), an outside push service that cannot
 * be reached here (the served io.github.jpush:jiguang-sdk is the server-side SDK and holds no
 * JPushInterface). The device never registers with JPush, so it has no registration id: the
 * answer is empty, as JPush gives before registration.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static String getRegistrationID(Context context) {
		return "";
	}
}
