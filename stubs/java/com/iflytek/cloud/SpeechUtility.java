/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), an outside speech service that cannot
 * be reached here: it only keeps the parameters (the app id) that the app starts it with.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

	private static SpeechUtility sUtility;

	final String mParams;

	private SpeechUtility(String params) {
		mParams = params;
	}

	public static synchronized SpeechUtility createUtility(Context context, String params) {
		sUtility = new SpeechUtility(params);
		return sUtility;
	}
}
