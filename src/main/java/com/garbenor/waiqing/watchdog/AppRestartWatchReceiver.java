/*
 * Writes a line to the info file log when a package-restarted broadcast arrives and ignores any
 * other action.
 */
package com.garbenor.waiqing.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenor.core.FileLogger;

public class AppRestartWatchReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(Intent.ACTION_PACKAGE_RESTARTED.equals(intent.getAction())){
			FileLogger.getInstance("info")
			.log("Receiver AppRestart");
		}
	}

}
