package com.garbenor.waiqing.ui.daka;

import android.content.Context;
import android.content.Intent;

import com.garbenor.core.FileLogger;
import com.garbenor.core.XApplication;

/**
 * The wall-clock twin of the up alarm (AlarmManager.RTC_WAKEUP): the same handling as
 * AlarmDakaUpReceiver, its time checked against "rtc_time" (epoch milliseconds) instead of the
 * elapsedRealtime "clock_time". Whichever twin fires first cancels the other.
 */
public class AlarmDakaUpRTCReceiver extends AlarmDakaUpReceiver {

	@Override
	protected boolean checkTime(Context context, Intent intent) {
		long compare_time = intent.getLongExtra("rtc_time", 0);
		if(compare_time > 0){
			long time = XApplication.getFixSystemTime();
			long removeTime = time - compare_time;
			if(removeTime < -10000 || removeTime > 300000){
				FileLogger.getInstance("daka_alarm").log("alarm up rtc time fail rtc_time:"+compare_time+" time:"+time);
				return false;
			}
		}
		return true;
	}
}
