package com.garbenor.waiqing.watchdog;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.garbenor.compat.ServiceCompat;
import com.garbenor.core.XApplication;

import java.util.List;

/**
 * The watchdog process (":daemon", DaemonService in the manifest): it keeps the locate service
 * running while the user is logged in and restarts it when the app's main process is gone.
 */
public class Watchdog {

	public static String daemon(){
		return XApplication.getApplication().getPackageName() + ":daemon";
	}

	/**
	 * Starts the watchdog's service in its process; it starts LocateService if that is not running.
	 */
	public static void start(Context context){
		ServiceCompat.startForegroundService(context, new Intent(context, DaemonService.class));
	}

	public static void start(){
		start(XApplication.getApplication());
	}

	public static boolean exist(){
		return exist(daemon());
	}

	public static boolean exist(String processName){
		ActivityManager am = (ActivityManager)XApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if(processes != null){
			for(ActivityManager.RunningAppProcessInfo info : processes){
				if(processName.equals(info.processName)){
					return true;
				}
			}
		}
		return false;
	}
}
