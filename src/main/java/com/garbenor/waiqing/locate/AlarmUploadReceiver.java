/*
 * On each broadcast, re-arms the upload alarm through LocateManager, takes a partial wake lock,
 * and starts the location service with no data. The lock stays in the static field until
 * wakelockRelease releases and clears it.
 */
package com.garbenor.waiqing.locate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class AlarmUploadReceiver extends BroadcastReceiver{
	
	static PowerManager.WakeLock mWakeLock;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Schedules the next alarm before starting the service, so a failure in the start does not
		// stop the cycle.
		LocateManager.setUploadAlarmReceiver(context);
		AlarmUploadReceiver.wakelockAcquire(context);
		LocateManager.startLocateService(null);
	}
	
	public static void wakelockAcquire(Context context){
		PowerManager pManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "alarm_lock");
		mWakeLock.acquire();
	}
	
	public static void wakelockRelease(){
		if(mWakeLock != null){
			mWakeLock.release();
			mWakeLock = null;
		}
	}
}
