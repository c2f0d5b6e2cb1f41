/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), a map and search service that cannot be
 * reached here: it keeps the privacy consent and the application context that its searches use.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context sContext;
	private static boolean sAgreePrivacy;

	public static void setAgreePrivacy(Context context, boolean agree) {
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		sAgreePrivacy = agree;
	}

	/** The application context, or null while the user has not agreed to the privacy terms. */
	public static Context getContext() {
		return sAgreePrivacy ? sContext : null;
	}
}
