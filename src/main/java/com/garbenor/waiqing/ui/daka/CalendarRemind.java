/*
 * Schedules and cancels clock-in ("up") and clock-out ("down") reminders with AlarmManager alarms
 * and calendar events. setDakaRemind takes the reminder times from the server response when its
 * servertime is newer than the saved timestamp, and otherwise from the cached copy. It then
 * cancels every existing alarm and passes array "1" to setDakaRemindUp and array "2" to
 * setDakaRemindDown. Each of those reads the first timestamp in its array and either schedules
 * alarms for it or, if that time has passed, recurses on the remaining timestamps. Cancellation
 * rebuilds PendingIntents with request code 0 for the same receiver classes; extras are ignored
 * when the platform matches intents, so these cancel the alarms that were set.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMConfigManager;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DBStringVersion;
import com.garbenor.waiqing.TimeItem;
import com.garbenor.waiqing.UmengManager;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarRemind implements ISetDakaRemind{

	@Override
	public void cancelAllUpDakaRemind() {
		// Clears both the main up alarms (elapsed and RTC) and the second-reminder alarm with its
		// notification.
		cancelUpDakaRemind();
		cancelUpDakaRemindSecond();
	}
	@Override
	public void cancelUpDakaRemind(){
		Context context = XApplication.getApplication();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
    	// Request code 0 and the receiver class must match the ones used when scheduling, or
    	// cancel() would find nothing.
    	PendingIntent pIntent = PendingIntent.getBroadcast(context,0,  
        new Intent(context,AlarmDakaUpReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);  
        alarmManager.cancel(pIntent); 
        PendingIntent rtcPIntent = PendingIntent.getBroadcast(context,0,  
        new Intent(context,AlarmDakaUpRTCReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);  
        alarmManager.cancel(rtcPIntent); 
	}
	@Override
	public void cancelUpDakaRemindSecond(){
		Context context = XApplication.getApplication();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
    	PendingIntent pIntent = PendingIntent.getBroadcast(context,0,  
        new Intent(context,AlarmDakaUpSecondReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);  
        alarmManager.cancel(pIntent);
        // The second reminder may already have shown a notification, so that notification is
        // removed along with the alarm.
        DakaUtils.cancelUpDakaNotification();
	}
	@Override
	public void cancelAllDownDakaRemind() {
		// Mirrors cancelAllUpDakaRemind for the clock-out receivers.
		cancelDownDakaRemind();
		cancelDownDakaRemindSecond();
	}
	@Override
	public void cancelDownDakaRemind(){
		Context context = XApplication.getApplication();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
    	PendingIntent pIntent = PendingIntent.getBroadcast(context,0,  
        new Intent(context,AlarmDakaReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);  
        alarmManager.cancel(pIntent);  
        PendingIntent rtcPIntent = PendingIntent.getBroadcast(context,0,  
        new Intent(context,AlarmDakaRTCReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);  
        alarmManager.cancel(rtcPIntent); 
	} 
	@Override
	public void cancelDownDakaRemindSecond(){
		Context context = XApplication.getApplication();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
    	PendingIntent pIntent = PendingIntent.getBroadcast(context,0,  
        new Intent(context,AlarmDakaSecondReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);  
        alarmManager.cancel(pIntent);
        DakaUtils.cancelDownDakaNotification();
	} 
	
	@Override
	public void setDakaRemind(JSONObject joDaka,boolean isAttendance,boolean cancel){
		try {
			boolean isVacation = false;
			long systemTime = joDaka.getLong("servertime");
			long daka_alarm_time = TimeItem.readTime("daka_alarm_time");
			JSONObject joTimes;
			// The saved timestamp and cached JSON stay in step: fresh data is stored only when its
			// servertime is newer, so an older or repeated response falls back to the cached
			// times. isVacation is read only on this fresh path and stays false when the cache is
			// used.
			if(daka_alarm_time < systemTime){
				//保存这次的时间戳
				TimeItem.saveTime("daka_alarm_time", systemTime);
				
				//打卡智能提醒信息
				joTimes = joDaka.getJSONObject("click_next_time_new");
				
				if(joDaka.has("is_vacation")){
					isVacation = joDaka.getBoolean("is_vacation");
				}
				DBStringVersion.saveVersionCode("daka_alarm", joTimes.toString());
			}else{
				//直接取出数据库的提醒信息
				String str = DBStringVersion.readVersionCode("daka_alarm");
				joTimes = new JSONObject(str);
			}
		
			// Every old alarm is cleared first, so times that vanished from the new data do not
			// still fire; the set methods below only add alarms.
			cancelAllDownDakaRemind();
			cancelAllUpDakaRemind();
			
			// When cancel or vacation is set, each array first goes through
			// DakaUtils.resetDakaNotiTimes before being scheduled.
			if(cancel||isVacation){
				JSONArray array = WUtils.safeGetJsonArray(joTimes, "1");
				DakaUtils.resetDakaNotiTimes(array);
				setDakaRemindUp(array);
				array = WUtils.safeGetJsonArray(joTimes, "2");
				DakaUtils.resetDakaNotiTimes(array);
				setDakaRemindDown(array);
			}else{
				
				JSONArray array = WUtils.safeGetJsonArray(joTimes, "1");
				setDakaRemindUp(array);
				array = WUtils.safeGetJsonArray(joTimes, "2");
				setDakaRemindDown(array);
            }
		} catch (Exception e) {
			// Any failure, such as a missing servertime or click_next_time_new key or an
			// unparsable cached string, skips scheduling. Because the alarms may already be
			// cancelled by then, the error is reported with the user, app version and the
			// isAttendance flag.
			HashMap<String, String> errorMap = new HashMap<String, String>();
			errorMap.put( "error", e.getMessage());
			errorMap.put("desc", IMKernel.getLocalUser()+"-"+SystemUtils.getVersionName(XApplication.getApplication())+"-login:"+isAttendance+"-"+e.getMessage());
			UmengManager.onEvent("set_daka_alarm", errorMap);
		}
	}
	
	/**
	 * 设置上班打卡闹钟及日历提醒
	 */
	@Override
	public void setDakaRemindUp(JSONArray array){
		
		

        // The user's clock-in push setting defaults to on; when it is off, nothing is scheduled.
        if(IMConfigManager.getInstance().isNotify("push_clockin_up",true) == false){
        	return;
        }
		
		final int dakaCount = array.length();
		// An empty array ends the recursion below.
		if(dakaCount <= 0){
			return;
		}
        try{
            SharedPreferenceDefine.setStringValue("push_clockin_up", array.toString());

            // Server times are in seconds; for example 1700000000 becomes 1700000000000 ms.
            long clickTime = array.getLong(0);
            clickTime *= 1000;
            final Context context = XApplication.getApplication();
        	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
        	//创建一条JSONArray，去掉第一个时间段
        	JSONArray ja = new JSONArray();
        	// ja holds every time after the first. It is either recursed on or handed to the
        	// receivers as next_times.
        	for (int i = 1; i < dakaCount; i++) {
        		ja.put(array.get(i));
			}
        	
        	// The clock-in reminder fires 5 minutes early; a 09:00 time gives a reminder at 08:55.
        	long remindTime = clickTime - 5*60*1000;
        	long localTime = XApplication.getFixSystemTime();
        	// If the reminder moment has passed, the next time in the list is scheduled instead.
        	// Within 4 minutes of that moment, a second reminder is also set for remindTime + 4
        	// min. For example, at 08:57 with remindTime 08:55, the gap is 2 min, so secondTime is
        	// now + 2 min, which is 08:59.
        	if(localTime>=remindTime){
        		setDakaRemindUp(ja);
        		if(localTime - remindTime<4*60*1000) {
        			Intent secondIntent = new Intent(context,AlarmDakaUpSecondReceiver.class);
        			// Adding the remaining wall-clock gap to elapsedRealtime gives a trigger that
        			// type 2 (ELAPSED_REALTIME_WAKEUP) understands.
        			long secondTime = SystemClock.elapsedRealtime()+4*60*1000-(localTime-remindTime);
        			String tip = WUtils.getString(R.string.daka_alarm_tip1);
        			CalendarReminderUtils.addCalendarEvent(XApplication.getApplication(), "打卡提醒", tip,remindTime+4*60*1000, 0);
        			secondIntent.putExtra("clock_time", secondTime);
        			WUtils.setExactAndAllowWhileIdle(alarmManager,2,secondTime, PendingIntent.getBroadcast(context,0,secondIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
        		}
        	}else{
    			Intent intent2 = new Intent(context,AlarmDakaUpReceiver.class);
    			intent2.putExtra("next_times", ja.toString());
    			// The wall-clock delta is added to elapsedRealtime, so changes to the device clock
    			// do not move this alarm.
    			long elapseTime = SystemClock.elapsedRealtime()+remindTime-localTime;
    			intent2.putExtra("clock_time", elapseTime);
    			String tip = WUtils.getString(R.string.daka_alarm_tip1);
    			WUtils.setExactAndAllowWhileIdle(alarmManager,2,elapseTime, PendingIntent.getBroadcast(context,0,intent2,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
    			
    			// A second alarm is set on RTC_WAKEUP for the same absolute moment, through its
    			// own receiver, together with a calendar event at remindTime.
    			Intent rtcIntent = new Intent(context,AlarmDakaUpRTCReceiver.class);
    			rtcIntent.putExtra("next_times", ja.toString());
    			rtcIntent.putExtra("rtc_time", remindTime);
    			tip = WUtils.getString(R.string.daka_alarm_tip1);
    			CalendarReminderUtils.addCalendarEvent(XApplication.getApplication(), "打卡提醒", tip,remindTime, 0);
    			WUtils.setExactAndAllowWhileIdle(alarmManager,AlarmManager.RTC_WAKEUP,remindTime, PendingIntent.getBroadcast(context,0,rtcIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
    		}
		}catch(Exception e){
			// Errors are only printed, so alarms set before the failure stay scheduled.
			e.printStackTrace();
		}
	}

	/**
	 * 设置下班打卡闹钟及日历提醒
	 */
	@Override
	public void setDakaRemindDown(JSONArray array){
		
		// Clock-out works like clock-in, but it uses the push_clockin_down setting, has no early
		// lead, and uses a 3-minute second-reminder window.
		if(IMConfigManager.getInstance().isNotify("push_clockin_down",true) == false){
        	return;
        }
		
		final int dakaCount = array.length();
		if(dakaCount <= 0){
			return;
		}
		try{
            SharedPreferenceDefine.setStringValue("push_clockin_down", array.toString());
            
            // The first value is in seconds and becomes milliseconds.
            long clickTime = array.getLong(0);
            clickTime *= 1000;
            final Context context = XApplication.getApplication();
    		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
    		//创建一条JSONArray，去掉第一个时间段
        	JSONArray ja = new JSONArray();
        	for (int i = 1; i < dakaCount; i++) {
        		ja.put(array.get(i));
			}
        	
        	long localTime = XApplication.getFixSystemTime();
        	// If the clock-out time has passed, the rest of the list is used instead. Within 3
        	// minutes of it, a second reminder also fires at clickTime + 3 min. For example, 18:01
        	// against 18:00 gives now + 2 min.
        	if(localTime>=clickTime){
        		setDakaRemindDown(ja);
        		if(localTime-clickTime<3*60*1000){
        			Intent secondIntent = new Intent(context,AlarmDakaSecondReceiver.class);
        			long secondTime = SystemClock.elapsedRealtime()+3*60*1000-(localTime-clickTime);
        			String tip = WUtils.getString(R.string.daka_alarm_tip1);
        			CalendarReminderUtils.addCalendarEvent(XApplication.getApplication(), "打卡提醒", tip,clickTime+3*60*1000, 0);
        			secondIntent.putExtra("clock_time", secondTime);
        			WUtils.setExactAndAllowWhileIdle(alarmManager,2,secondTime, PendingIntent.getBroadcast(context,0,secondIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
        		}
        	}else{
    			Intent intent = new Intent(context,AlarmDakaReceiver.class);
    			intent.putExtra("next_times", ja.toString());
    			// The alarm lands exactly at clickTime, measured on the elapsed-realtime clock.
    			long elapseTime = SystemClock.elapsedRealtime()+clickTime-localTime;
    			intent.putExtra("clock_time", elapseTime);
    			String tip = WUtils.getString(R.string.daka_alarm_tip1);
    			WUtils.setExactAndAllowWhileIdle(alarmManager,2,elapseTime, PendingIntent.getBroadcast(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
    			
    			Intent rtcIntent = new Intent(context,AlarmDakaRTCReceiver.class);
    			rtcIntent.putExtra("next_times", ja.toString());
    			// rtc_time carries the absolute wall-clock moment to the RTC receiver, while the
    			// elapsed alarm carries clock_time.
    			rtcIntent.putExtra("rtc_time", clickTime);
    			tip = WUtils.getString(R.string.daka_alarm_tip1);
    			CalendarReminderUtils.addCalendarEvent(XApplication.getApplication(), "打卡提醒", tip,clickTime, 0);
    			WUtils.setExactAndAllowWhileIdle(alarmManager,AlarmManager.RTC_WAKEUP,clickTime, PendingIntent.getBroadcast(context,0,rtcIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
    		}
		}catch(Exception e){
			// As in setDakaRemindUp, a failure leaves any alarms already set in place.
			e.printStackTrace();
		}
	} 
}
