/*
 * Handles the up reminder alarm, mirroring the down receiver with its own notification id, a 300 s
 * lateness limit and a follow-up to AlarmDakaUpSecondReceiver. For a logged-in user, an on-time
 * alarm posts the notification with optional vibration and sound, reschedules the next up alarm
 * and shows the prompt under a wake lock. An off-time alarm only reschedules.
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

public class AlarmDakaUpReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		if(XApplication.IsLogined()){
			if(checkTime(context, intent)){
				FileLogger.getInstance("daka_alarm").log("alarm up checkSuccess");
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The tap target comes from SystemUtils.createSingleTaskIntent, unlike the
				// explicit NEW_TASK|CLEAR_TOP intent of the down receiver.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, SystemUtils.createSingleTaskIntent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
				Notification notification = SystemUtils.getNotification(context.getString(R.string.daka_alarm_tip1), pendingIntent);
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				if(IMConfigManager.getInstance().isReceiveNewMessageVibrateNotify()){
					notification.defaults = Notification.DEFAULT_VIBRATE;
				}
				// NotifyId_Up keeps up and down reminders as separate entries, and a later up
				// reminder replaces an earlier one.
				notificationManager.notify(DakaUtils.NotifyId_Up, notification);
		        
		        if(IMConfigManager.getInstance().isReceiveNewMessageSoundNotify()){
		        	SoundPlayManager.playSound(R.raw.daka_alarm);
		        	FileLogger.getInstance("daka_alarm").log("alarm up playSound");
		        }
		        
		        JSONArray next_times = WUtils.safeToJsonArray(intent.getStringExtra("next_times"));
		        // Cancel-then-set runs on both branches, so an ignored alarm still keeps the
		        // next_times chain alive.
		        DakaUtils.cancelUpDakaAlarm();
		        DakaUtils.setDakaAlarmUp(next_times);
				try {
					FileLogger.getInstance("daka_alarm").log("alarm up launch AlarmDakaActivity");
					WakeLocker.acquire(context);
					AlarmDakaActivity.launch(context,R.string.daka_alarm_dialog_tip1);
				} finally{
					WakeLocker.release();
				}
				
				Intent second_intent = new Intent(context,AlarmDakaUpSecondReceiver.class);
				// 240000 ms is four minutes. The follow-up intent has no clock_time extra, so its
				// receiver skips its time window.
				ISetDakaRemind.setAlarm((AlarmManager)context.getSystemService(Context.ALARM_SERVICE), 
						System.currentTimeMillis()+240000, 
						PendingIntent.getBroadcast(context, 0, second_intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
				
			} else {
				FileLogger.getInstance("daka_alarm").log("alarm up ignore onReceive，setDakaAlarmUp");
				JSONArray next_times = WUtils.safeToJsonArray(intent.getStringExtra("next_times"));
		        DakaUtils.cancelUpDakaAlarm();
				DakaUtils.setDakaAlarmUp(next_times);
			}
			
			
		}else{
			FileLogger.getInstance("daka_alarm").log("alarm up ignore onReceive");
		}
		
	}

	/**
	 * Accepts a firing from 10 s before to 300 s after clock_time, in elapsedRealtime terms. For
	 * example, clock_time 500000 at realtime 790000 gives 290000 and passes, while at 810000 it
	 * gives 310000 and fails. A zero or missing value passes.
	 */
	protected boolean checkTime(Context context, Intent intent) {
		long compare_time = intent.getLongExtra("clock_time", 0);
		if(compare_time > 0){
			long time = SystemClock.elapsedRealtime();
			long removeTime = time - compare_time;
			long threshold = 300000;
			if(removeTime < -10000 || removeTime >threshold){
				FileLogger.getInstance("daka_alarm").log("alarm up time fail clock_time:"+compare_time+" realTime:"+time);
				return false;
			}
		}
		return true;
	}
	
	
}
