/*
 * Keeps a self-repeating location trigger running. Each time the alarm broadcast arrives, or the
 * main-thread fallback runnable runs, the code does four things: it takes a partial wake lock if
 * LocateService.useWakelock is set, cancels the alarm of AlarmDelayUploadReceiver2, schedules the
 * next alarm-clock broadcast one share-delay interval ahead, and starts the location service with
 * the start action. The static wake-lock field is shared by the static acquire and release
 * methods. The delayed runnable is a backup for the alarm:
 * addScheduleStateMachineActionStartDelayTask posts it a little after the expected alarm time, and
 * the alarm path removes it.
 */
package com.garbenor.waiqing.locate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;

public class AlarmDelayUploadReceiver extends BroadcastReceiver{
	
	/**
	 * Each wakelockAcquire stores a new lock here. wakelockRelease releases and clears it, so
	 * calling release when nothing is held does nothing.
	 */
	static PowerManager.WakeLock mWakeLock;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		FileLogger fileLogger = FileLogger.getInstance("locate");
		fileLogger.log("AlarmDelayUploadReceiver useWakelock:"+LocateService.useWakelock);
		if(LocateService.useWakelock) {
			AlarmDelayUploadReceiver.wakelockAcquire(context);
		}
		// Cancels the ten-minute alarm of the second receiver, because this alarm has already
		// fired and is about to be re-armed.
		AlarmDelayUploadReceiver2.cancelDelayUploadAlarmReceiver2(context);
		// Re-arms the same broadcast, which makes the alarm repeat for as long as each delivery
		// reaches this point.
		AlarmDelayUploadReceiver.setDelayUploadAlarmReceiver(context);
		startLocateService(context,intent);
		// Removes the pending fallback runnable, because the alarm has arrived; if it stayed, the
		// runnable would start the service again later.
		delScheduleStateMachineActionStartDelayTask();
	}
	
	public void startLocateService(Context context,Intent intent){
		// info is null when the intent has no "data" extra, and it is passed on as is.
		LocateInfo info = (LocateInfo) intent.getSerializableExtra("data");
		String action = intent.getAction();
		try {
		    PowerManager powerManager=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // 声明一个PowerManager.WakeLock对象
            android.os.PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bright");
            // The lock is held only while the synchronous startLocateService call runs. If
            // anything in the try block throws, the catch block makes the same call without a
            // lock.
            wakeLock.acquire();
			LocateManager.startLocateService(info,true,action);
			wakeLock.release();
		}catch (Throwable e){
			e.printStackTrace();
			LocateManager.startLocateService(info,true,action);
		}
	}
	
	/**
	 * Errors from the power service are printed and swallowed, so the service still starts without
	 * a lock.
	 */
	public static void wakelockAcquire(Context context){
		try {
			PowerManager pManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "alarm_lock");
			mWakeLock.acquire();
		}catch (Throwable e){
			e.printStackTrace();
		}
	}
	
	public static void wakelockRelease(){
		if(mWakeLock != null){
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	public static void setDelayUploadAlarmReceiver(Context context) {
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent locatePI = getActionStartPendingIntent(context);
        // The trigger time is wall-clock milliseconds. For example, a share delay of 300000 ms
        // fires five minutes from now. The same PendingIntent is also used as the alarm clock's
        // show intent.
        mgr.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + LocateService.getShareDelayLocateTime(), locatePI), locatePI);
        FileLogger.getInstance("locate").log("setDelayUploadAlarmReceiver time:%s", String.valueOf(System.currentTimeMillis() + LocateService.getShareDelayLocateTime()));
    }
	
	public static PendingIntent getActionStartPendingIntent(Context context){
		Intent i = new Intent(context, AlarmDelayUploadReceiver.class);
		i.setAction(LocateService.ACTION_LOCATE_START);
        // The fixed request code 0 and the fixed action make every call return an equivalent
        // PendingIntent. Setting an alarm therefore replaces the previous one instead of adding a
        // second.
        PendingIntent locatePI = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return locatePI;
	}
	
	/**
	 * Performs the same steps as onReceive, but on the main thread, with no intent, and with null
	 * location data.
	 */
	private static Runnable delayTask = new Runnable() {
		
		@Override
		public void run() {
		    FileLogger.getInstance("locate").log("delayTask work useWakelock:"+LocateService.useWakelock);
            if(LocateService.useWakelock) {
                AlarmDelayUploadReceiver.wakelockAcquire(XApplication.getApplication());
            }
            AlarmDelayUploadReceiver2.cancelDelayUploadAlarmReceiver2(XApplication.getApplication());
		    AlarmDelayUploadReceiver.setDelayUploadAlarmReceiver(XApplication.getApplication());
			LocateManager.startLocateService(null,true,LocateService.ACTION_LOCATE_START);
			delScheduleStateMachineActionStartDelayTask();
		}
	};
	
	public static void addScheduleStateMachineActionStartDelayTask(long ms){
		XApplication.getMainThreadHandler().removeCallbacks(delayTask);
		// Removing the runnable first keeps at most one copy queued. The extra 5000 ms lets the
		// alarm win when both are due: with ms = 60000, the runnable runs after 65 s unless the
		// alarm path removes it.
		XApplication.getMainThreadHandler().postDelayed(delayTask, ms + 5000);
		FileLogger.getInstance("locate").log("addDelayTask time:%s", System.currentTimeMillis() + ms + 5000);
	}
	public static void delScheduleStateMachineActionStartDelayTask(){
		XApplication.getMainThreadHandler().removeCallbacks(delayTask);
	}
}
