/*
 * Acts as a ten-minute backstop broadcast that starts the location service with the intent's data
 * and action. When LocateService.useWakelock is set, the start runs under a partial wake lock that
 * is released right after the call. setDelayUploadAlarmReceiver2 cancels any pending backstop
 * before scheduling a new one, and AlarmDelayUploadReceiver cancels it whenever its own alarm
 * fires.
 */
package com.garbenor.waiqing.locate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.garbenor.core.FileLogger;
import com.garbenor.waiqing.utils.WUtils;

public class AlarmDelayUploadReceiver2 extends BroadcastReceiver{
	
	static PowerManager.WakeLock mWakeLock;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		FileLogger.getInstance("locate").log("AlarmDelayUploadReceiver2 useWakelock:"+LocateService.useWakelock);
		if(LocateService.useWakelock) {
			wakelockAcquire(context);
		}
		LocateInfo info = (LocateInfo) intent.getSerializableExtra("data");
		LocateManager.startLocateService(info,true,intent.getAction());
	    // Releases the lock as soon as startLocateService returns, so only the synchronous part of
	    // the start is covered.
	    wakelockRelease();
	}
	
	public static void wakelockAcquire(Context context){
		PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alarm_lock");
		mWakeLock.acquire();
	}
	
	public static void wakelockRelease(){
		if(mWakeLock != null){
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	public static void setDelayUploadAlarmReceiver2(Context context) {
	    AlarmDelayUploadReceiver2.cancelDelayUploadAlarmReceiver2(context);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent locatePI = getActionStartPendingIntent(context);
        // 600 * 1000 = 600000 ms, which is ten minutes from now in wall-clock time.
        long triggerAtTime = System.currentTimeMillis() + 600 * 1000;
        WUtils.setAlarmClock(mgr, triggerAtTime, locatePI);
        FileLogger.getInstance("locate").log("setDelayUploadAlarmReceiver2 time:%s", triggerAtTime);
    }
	
	private static PendingIntent getActionStartPendingIntent(Context context){
		Intent i = new Intent(context, AlarmDelayUploadReceiver2.class);
		i.setAction(LocateService.ACTION_LOCATE_START);
        // This uses the same request code and action as AlarmDelayUploadReceiver but a different
        // target class, so the two PendingIntents do not match and cancelling one leaves the other
        // in place.
        PendingIntent locatePI = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return locatePI;
	}
	
	/**
	 * AlarmManager.cancel matches by an equivalent PendingIntent, so the freshly built one here
	 * finds and removes the scheduled alarm.
	 */
	public static void cancelDelayUploadAlarmReceiver2(Context context){
        FileLogger.getInstance("locate").log("cancelDelayUploadAlarmReceiver2");
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent locatePI = getActionStartPendingIntent(context);
        mgr.cancel(locatePI);
	}
}
