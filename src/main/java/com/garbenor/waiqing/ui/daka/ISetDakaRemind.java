/*
 * Contract for scheduling and cancelling up and down punch reminders.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.AlarmManager;
import android.app.PendingIntent;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ISetDakaRemind {
	
	/**
	 * Uses setAlarmClock, with the same PendingIntent as both the fired operation and the
	 * alarm-clock show intent.
	 */
	static void setAlarm(AlarmManager alarm,long triggerAtMillis,PendingIntent operation) {
		alarm.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, operation), operation);
	}
	void setDakaRemind(JSONObject jobj,boolean isOnceOnLogin, boolean tune);
	void setDakaRemindUp(JSONArray array);
	void setDakaRemindDown(JSONArray array);

	void cancelUpDakaRemind();
	void cancelUpDakaRemindSecond();
	void cancelDownDakaRemind();
	void cancelDownDakaRemindSecond();
	void cancelAllUpDakaRemind();
	void cancelAllDownDakaRemind();
}
