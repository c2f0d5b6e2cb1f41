/*
 * Schedules and cancels clock-in ("up") and clock-out ("down") reminder alarms through
 * AlarmManager, using JSON arrays of timestamps in seconds. setDakaRemind picks either the fresh
 * payload or the copy saved in the database, cancels every existing reminder, then passes the "1"
 * array to setDakaRemindUp and the "2" array to setDakaRemindDown. Each of those schedules an
 * alarm for the first entry that is still ahead, recursing on the remaining entries when the first
 * has passed, and may add a one-off follow-up alarm for a time only just missed. All
 * PendingIntents use request code 0 and a plain component intent, so the cancel methods find the
 * alarms the set methods create.
 */
package com.garbenor.waiqing.ui.daka;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.garbenor.core.FileLogger;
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

public class AlarmRemind implements ISetDakaRemind{

	@Override
	public void cancelAllUpDakaRemind() {
		cancelUpDakaRemind();
		cancelUpDakaRemindSecond();
	}
	@Override
	public void cancelUpDakaRemind(){
		Context context = XApplication.getApplication();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
    	// PendingIntent matching ignores extras, so this plain intent with request code 0 finds
    	// the alarm that was set with next_times and clock_time extras.
    	PendingIntent pIntent = PendingIntent.getBroadcast(context,0,  
        new Intent(context,AlarmDakaUpReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);  
        alarmManager.cancel(pIntent); 
        // Also clears an alarm aimed at the RTC receiver; CalendarRemind sets one, this class does
        // not.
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
        DakaUtils.cancelUpDakaNotification();
	}
	@Override
	public void cancelAllDownDakaRemind() {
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
			FileLogger.getInstance("daka_alarm").log("servertime:"+systemTime);
			long daka_alarm_time = TimeItem.readTime("daka_alarm_time");
			FileLogger.getInstance("daka_alarm").log("daka_alarm_time:"+daka_alarm_time);
			
			JSONObject joTimes;
			// A payload is used only if its servertime is newer than the last one processed.
			// Example: saved 1000 and servertime 1005 takes this branch and stores 1005; a later
			// payload with servertime 1005 or less rebuilds the alarms from the saved JSON
			// instead.
			if(daka_alarm_time < systemTime){
				//保存这次的时间戳
				TimeItem.saveTime("daka_alarm_time", systemTime);
				
				//打卡智能提醒信息
				joTimes = joDaka.getJSONObject("click_next_time_new");
				
				if(joDaka.has("is_vacation")){
					// is_vacation is read only from a fresh payload; on the saved-data path
					// isVacation stays false.
					isVacation = joDaka.getBoolean("is_vacation");
				}
				FileLogger.getInstance("daka_alarm").log("joDaka:"+joTimes.toString());
				DBStringVersion.saveVersionCode("daka_alarm", joTimes.toString());
			}else{
				//直接取出数据库的提醒信息
				String str = DBStringVersion.readVersionCode("daka_alarm");
				// If the saved text is missing or malformed, this throws and control goes to the
				// catch block before any alarm is cancelled, so existing alarms stay in place.
				joTimes = new JSONObject(str);
			}
		
			// Clears all up and down alarms and their follow-up notifications first, so no alarm
			// from an earlier payload is left beside the new ones.
			cancelAllDownDakaRemind();
			cancelAllUpDakaRemind();
			
			// Key "1" holds up times and "2" down times; on cancel or vacation each array goes
			// through DakaUtils.resetDakaNotiTimes before it is scheduled.
			if(cancel||isVacation){
				JSONArray array = WUtils.safeGetJsonArray(joTimes, "1");
				DakaUtils.resetDakaNotiTimes(array);
				FileLogger.getInstance("daka_alarm").log("upArray:"+array.toString());
				setDakaRemindUp(array);
				array = WUtils.safeGetJsonArray(joTimes, "2");
				DakaUtils.resetDakaNotiTimes(array);
				setDakaRemindDown(array);
			}else{
				
				JSONArray array = WUtils.safeGetJsonArray(joTimes, "1");
				FileLogger.getInstance("daka_alarm").log("upArray:"+array);
				setDakaRemindUp(array);
				array = WUtils.safeGetJsonArray(joTimes, "2");
				setDakaRemindDown(array);
            }
		} catch (Exception e) {
			// Failures are not rethrown; they are reported as a set_daka_alarm event with the
			// local user, the app version name and the isAttendance flag.
			HashMap<String, String> errorMap = new HashMap<String, String>();
			errorMap.put( "error", e.getMessage());
			errorMap.put("desc", IMKernel.getLocalUser()+"-"+SystemUtils.getVersionName(XApplication.getApplication())+"-login:"+isAttendance+"-"+e.getMessage());
			UmengManager.onEvent("set_daka_alarm", errorMap);
		}
	}
	
	/**
	 * 设置上班打卡闹钟提醒
	 */
	@Override
	public void setDakaRemindUp(JSONArray array){
		
		

        // With the push_clockin_up setting off, nothing is stored or scheduled.
        if(IMConfigManager.getInstance().isNotify("push_clockin_up",true) == false){
        	return;
        }
		
		final int dakaCount = array.length();
		// An empty array ends the recursion and leaves the saved push_clockin_up value from the
		// previous call unchanged.
		if(dakaCount <= 0){
			return;
		}
        try{
            // Saved on every call with a non-empty array, so after recursion the deepest call's
            // tail is the value that remains.
            SharedPreferenceDefine.setStringValue("push_clockin_up", array.toString());

            // Entries are seconds. If the first entry is not numeric, getLong throws and the catch
            // below only prints the stack trace.
            long clickTime = array.getLong(0);
            clickTime *= 1000;
            final Context context = XApplication.getApplication();
        	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); 
        	//创建一条JSONArray，去掉第一个时间段
        	JSONArray ja = new JSONArray();
        	// ja is the tail after the first entry; it is sent as next_times or becomes the input
        	// of the recursive call.
        	for (int i = 1; i < dakaCount; i++) {
        		ja.put(array.get(i));
			}
        	
        	long remindTime = clickTime - 5*60*1000;
        	long localTime = XApplication.getFixSystemTime();
        	// Example: clickTime 36,000,000 ms gives remindTime 35,700,000. At localTime
        	// 35,760,000 the reminder is 60,000 ms late, so the next entry is scheduled, and since
        	// 60,000 < 240,000 a follow-up fires at 35,940,000, one minute before clickTime.
        	if(localTime>=remindTime){
        		FileLogger.getInstance("daka_alarm").log(String.format("设置上班打卡提醒，已经不足5分钟(%s)，设置下轮",clickTime));
        		setDakaRemindUp(ja);
        		if(localTime - remindTime<4*60*1000) {
        			FileLogger.getInstance("daka_alarm").log(String.format("设置上班打卡提醒，已经不足5分钟,但大于1分钟，正常设置：(%s)",remindTime+4*60*1000));
        			Intent secondIntent = new Intent(context,AlarmDakaUpSecondReceiver.class);
        			// clock_time uses the elapsedRealtime base: now plus 240,000 minus the time
        			// already late, here elapsed + 180,000.
        			secondIntent.putExtra("clock_time", SystemClock.elapsedRealtime()+4*60*1000-(localTime-remindTime));
        			// The follow-up uses a separate receiver, so it does not replace a main alarm
        			// that the recursive call may have just set.
        			ISetDakaRemind.setAlarm(alarmManager, remindTime+4*60*1000, PendingIntent.getBroadcast(context,0,secondIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
        			
        		}
        	}else{
    			Intent intent2 = new Intent(context,AlarmDakaUpReceiver.class);
    			intent2.putExtra("next_times", ja.toString());
    			// Same moment as remindTime, expressed as elapsedRealtime plus the time still
    			// left.
    			intent2.putExtra("clock_time", SystemClock.elapsedRealtime()+remindTime-localTime);
    			FileLogger.getInstance("daka_alarm").log(String.format("设置上班打卡提醒:%s",remindTime));
    			ISetDakaRemind.setAlarm(alarmManager, remindTime, PendingIntent.getBroadcast(context,0,intent2,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
    		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 设置下班打卡闹钟提醒
	 */
	@Override
	public void setDakaRemindDown(JSONArray array){
		
    	
		// With the push_clockin_down setting off, nothing is stored or scheduled.
		if(IMConfigManager.getInstance().isNotify("push_clockin_down",true) == false){
        	return;
        }
		
		final int dakaCount = array.length();
		if(dakaCount <= 0){
			return;
		}
		try{
            // Saved on every non-empty call, so after recursion the deepest call's array is the
            // value kept.
            SharedPreferenceDefine.setStringValue("push_clockin_down", array.toString());
            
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
        	// Clock-out reminders fire at clickTime itself, with no lead time. Example: clickTime
        	// 64,800,000 and localTime 64,900,000 is 100,000 ms late, so the next entry is
        	// scheduled, and since 100,000 < 180,000 a follow-up fires at 64,980,000 with
        	// clock_time elapsed + 80,000.
        	if(localTime>=clickTime){
        		FileLogger.getInstance("daka_alarm").log(String.format("设置下班打卡提醒，已超时(%s)，设置下轮",clickTime));
        		setDakaRemindDown(ja);
        		if(localTime-clickTime<3*60*1000){
        			FileLogger.getInstance("daka_alarm").log(String.format("设置下班打卡提醒，已超时不足3分钟，正常设置：(%s)",clickTime+3*60*1000));
        			Intent secondIntent = new Intent(context,AlarmDakaSecondReceiver.class);
        			secondIntent.putExtra("clock_time", SystemClock.elapsedRealtime()+3*60*1000-(localTime-clickTime));
        			ISetDakaRemind.setAlarm(alarmManager, clickTime+3*60*1000, PendingIntent.getBroadcast(context,0,secondIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
        			
        		}
        	}else{
    			Intent intent = new Intent(context,AlarmDakaReceiver.class);
    			intent.putExtra("next_times", ja.toString());
    			// The elapsedRealtime value for the same moment as clickTime is sent as
    			// clock_time, and next_times carries the tail.
    			intent.putExtra("clock_time", SystemClock.elapsedRealtime()+clickTime-localTime);
    			FileLogger.getInstance("daka_alarm").log(String.format("设置下班打卡提醒:%s",clickTime));
    			ISetDakaRemind.setAlarm(alarmManager, clickTime, PendingIntent.getBroadcast(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
    		}
		}catch(Exception e){
			e.printStackTrace();
		}
	} 
}
