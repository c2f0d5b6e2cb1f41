package com.garbenor.waiqing.utils;

import com.garbenor.utils.DateUtils;
import com.garbenor.waiqing.view.CalendarMonthWeekView;

/**
 * Told of the chosen times of a calendar, passes on only the changes of the month: the first time
 * chosen in another month than the last one (at first, the time given).
 */
public abstract class CalendarMonthChangeTimeChooseListener implements CalendarMonthWeekView.OnTimeChooseListener{

	private long mMonthTime;
	
	public CalendarMonthChangeTimeChooseListener(long time){
		mMonthTime = time;
	}
	
	@Override
	public void onTimeChoosed(long time) {
		if(!DateUtils.isInSameMonth(mMonthTime, time)){
			mMonthTime = time;
			onMonthTimeChanged(time);
		}
	}
	
	public abstract void onMonthTimeChanged(long newTime);
}
