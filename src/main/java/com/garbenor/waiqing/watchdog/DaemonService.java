/*
 * Keeps background work going while a user is logged in. On creation it starts the watchdog on a
 * background thread if Watchdog.exist reports it absent. It then launches LocateService as a
 * foreground service when that service is not already running, or stops itself if nobody is logged
 * in. A logout event stops this service through a listener that is registered once, when the class
 * is initialized.
 */
package com.garbenor.waiqing.watchdog;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.garbenor.compat.FocegroundService;
import com.garbenor.compat.ServiceCompat;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.locate.LocateService;

import java.util.List;

public class DaemonService extends FocegroundService{

	public static class LogoutRunner implements EventManager.OnEventListener{

		@Override
		public void onEventRunEnd(Event event) {
			Intent intent = new Intent(XApplication.getApplication(), DaemonService.class);
			XApplication.getApplication().stopService(intent);
		}
		
	}
	
	static{
		// Runs in the static initializer, so the logout listener exists only after this class has
		// been loaded.
		AndroidEventManager.getInstance().addEventListener(EventCode.IM_LoginOuted, new LogoutRunner());
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		WQApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				if(!Watchdog.exist(Watchdog.daemon())){
					Watchdog.start();
				}
			}
		});
		
		if (XApplication.IsLogined()) {
			if(!isServiceRunning(this, LocateService.class.getName())){
				FileLogger.getInstance("locate").log("DaemonService onCreate start LocateService");
				Intent intent = new Intent(this, LocateService.class);
				ServiceCompat.startForegroundService(this, intent);
			}
		} else {
			// Posted rather than called directly, so the stop happens after onCreate has returned.
			XApplication.getMainThreadHandler().post(new Runnable() {

				@Override
				public void run() {
					stopSelf();
				}
			});
		}
	}

	public static boolean isServiceRunning(Context context,
			String serviceClassName) {
		try {
			// 得到当前系统的服务列表，也就是所有 service应用的信息
			ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			// The argument caps how many running services are listed. A service beyond that cap is
			// not found and is reported as not running.
			List<ActivityManager.RunningServiceInfo> serviceList = manager
					.getRunningServices(0xc8);

			if (serviceList.size() <= 0) {
				return false;
			}

			int i = 0;

			while (i < serviceList.size()) {
				// 遍历所有serivce信息，找到本项目中的
				if (serviceList
						.get(i).service.getClassName().equals(serviceClassName)) {
					return true;
				}
				i++;
			}
			return false;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
}
