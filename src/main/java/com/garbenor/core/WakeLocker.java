package com.garbenor.core;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake (a partial wake lock) between acquire and release, e.g. while an alarm is
 * handled.
 */
public class WakeLocker {

	private static PowerManager.WakeLock sWakeLock;

	public static synchronized void acquire(Context context) {
		if (sWakeLock != null && sWakeLock.isHeld()) {
			sWakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + ":WakeLocker");
		// released at the latest after 10 minutes, should release() not come
		sWakeLock.acquire(10 * 60 * 1000L);
	}

	public static synchronized void release() {
		if (sWakeLock != null) {
			if (sWakeLock.isHeld()) {
				sWakeLock.release();
			}
			sWakeLock = null;
		}
	}
}
