/*
 * Logs every delivery. When the network is available and the user is logged in, it starts
 * LocateService as a foreground service with the extra from=net.
 */
package com.garbenor.waiqing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenor.compat.ServiceCompat;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.locate.LocateService;

public class NetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		XApplication.getLogger().warning("network receiver");
		// Both conditions must hold; otherwise only the warning line is logged.
		if (SystemUtils.isNetworkAvailable(context)
				&& XApplication.IsLogined()) {
			FileLogger.getInstance("locate").log("NetworkReceiver start LocateService");
            Intent i = new Intent(context, LocateService.class);
            i.putExtra("from", "net");
            ServiceCompat.startForegroundService(context, i);
		}
		
	}

}
