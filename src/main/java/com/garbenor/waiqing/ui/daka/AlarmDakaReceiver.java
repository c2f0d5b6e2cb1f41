/*
 * Handles the down reminder alarm for a logged-in user. When the alarm arrives near its scheduled
 * time, it posts a notification with optional vibration and sound, reschedules the next down alarm
 * from "next_times", and shows the prompt under a wake lock. It then arms a follow-up broadcast to
 * AlarmDakaSecondReceiver. An early or late alarm only reschedules, and a logged-out user gets
 * just a log line.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.garbenor.common.voice.SoundPlayManager;
import com.garbenor.core.FileLogger;
import com.garbenor.core.WakeLocker;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMConfigManager;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.R;
import com.garbenor.waiqing.activity.main.MainActivity;
import com.garbenor.waiqing.utils.WUtils;

import org.json.JSONArray;

public class AlarmDakaReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(XApplication.IsLogined()){
			if(checkTime(context, intent)){
				FileLogger.getInstance("daka_alarm").log("alarm down checkSuccess");
				NotificationManager notificationManager = (NotificationManager) context
				        .getSystemService(Context.NOTIFICATION_SERVICE);
		    	Intent i = new Intent(context,MainActivity.class);
		    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	PendingIntent pendingIntent = PendingIntent.getActivity(context,0,i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		        Notification notification = SystemUtils.getNotification(context.getString(R.string.daka_alarm_tip1), pendingIntent);
		        // Plain assignment leaves only auto-cancel, so tapping the entry dismisses it.
		        notification.flags = Notification.FLAG_AUTO_CANCEL;
		        if(IMConfigManager.getInstance().isReceiveNewMessageVibrateNotify()){
					notification.defaults = Notification.DEFAULT_VIBRATE;
				}
		        
		        // Reusing NotifyId_Down replaces an earlier down reminder instead of stacking
		        // another.
		        notificationManager.notify(DakaUtils.NotifyId_Down, notification);
		        if(IMConfigManager.getInstance().isReceiveNewMessageSoundNotify()){
		        	SoundPlayManager.playSound(R.raw.daka_alarm);
		        	FileLogger.getInstance("daka_alarm").log("alarm down playSound");
		        }
				
		        JSONArray next_times = WUtils.safeToJsonArray(intent.getStringExtra("next_times"));
		        // Cancel-then-set also runs in the else branch, so an ignored alarm still keeps
		        // the next_times chain going.
		        DakaUtils.cancelDownDakaAlarm();
		        DakaUtils.setDakaAlarmDown(next_times);
				try {
					FileLogger.getInstance("daka_alarm").log("alarm down launch AlarmDakaActivity");
					// The wake lock is released in finally so an exception in launch cannot leave
					// it held.
					WakeLocker.acquire(context);
					AlarmDakaActivity.launch(context,R.string.daka_alarm_dialog_tip1);
				} finally{
					WakeLocker.release();
				}
				
				Intent second_intent = new Intent(context,AlarmDakaSecondReceiver.class);
				// The follow-up fires 180000 ms (three minutes) later on the wall clock. Its
				// intent carries no clock_time, so the second receiver skips its time check.
				ISetDakaRemind.setAlarm((AlarmManager)context.getSystemService(Context.ALARM_SERVICE), 
						System.currentTimeMillis()+180000, 
						PendingIntent.getBroadcast(context, 0, second_intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
			}else{
				FileLogger.getInstance("daka_alarm").log("alarm down ignore onReceive，setDakaAlarmDown");
				JSONArray next_times = WUtils.safeToJsonArray(intent.getStringExtra("next_times"));
		        DakaUtils.cancelDownDakaAlarm();
		        DakaUtils.setDakaAlarmDown(next_times);
			}
		}else{
			FileLogger.getInstance("daka_alarm").log("alarm down ignore onReceive");
		}
	}

	/**
	 * clock_time is compared with elapsedRealtime, and a zero or missing value passes. A firing
	 * from 10 s early to 360 s late is accepted. For example, clock_time 1000000 at realtime
	 * 1370000 gives 370000, above 360000, so it is rejected.
	 */
	protected boolean checkTime(Context context, Intent intent){
		long compare_time = intent.getLongExtra("clock_time", 0);
		if(compare_time > 0){
			long time = SystemClock.elapsedRealtime();
			long removeTime = time - compare_time;
			long threshold = 360000;
			if(removeTime < -10000 || removeTime >threshold){
				FileLogger.getInstance("daka_alarm").log("alarm down time fail clock_time:"+compare_time+" realTime:"+time);
				return false;
			}
		}
		return true;
	}
}
