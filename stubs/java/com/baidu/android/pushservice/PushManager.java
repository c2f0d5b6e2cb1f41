/*
 * Stand-in for the Baidu push SDK (com.baidu.android.pushservice), an outside push service that
 * cannot be reached here. It keeps whether push work was stopped; a stopped service hands no more
 * messages to the app's receiver.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	static volatile boolean sStopped;

	public static void stopWork(Context context) {
		sStopped = true;
	}
}
