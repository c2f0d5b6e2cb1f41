/*
 * Stand-in for the Vivo push SDK (com.vivo.push), an outside push service that cannot be reached
 * here. The device is never registered with Vivo's servers, so a query for the registration id
 * fails.
 */
package com.vivo.push;

import android.content.Context;

import com.vivo.push.listener.IPushQueryActionListener;

public class PushClient {

	/** The code given when the device has no registration id. */
	private static final int CODE_NOT_REGISTERED = 1;

	private static PushClient sInstance;

	private PushClient() {
	}

	public static synchronized PushClient getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushClient();
		}
		return sInstance;
	}

	public void getRegId(IPushQueryActionListener listener) {
		if (listener != null) {
			listener.onFail(CODE_NOT_REGISTERED);
		}
	}
}
