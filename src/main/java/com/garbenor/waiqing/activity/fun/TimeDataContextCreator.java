/*
 * Builds data contexts from time values given as numbers or numeric text. The display text uses
 * the supplied date format, or a default bar-style format when none was given.
 */
package com.garbenor.waiqing.activity.fun;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.utils.DateFormatUtils;

import java.text.SimpleDateFormat;

public class TimeDataContextCreator implements DataContextCreator{
	
	private SimpleDateFormat mDateFormat;
	
	public TimeDataContextCreator(SimpleDateFormat df){
		mDateFormat = df;
	}

	@Override
	public DataContext createDataContext(String id) {
		long time = SystemUtils.safeParseLong(id);
		return createDataContext(time);
	}
	
	public DataContext createDataContext(long time){
		String showTime = time == 0 ? "" : getTimeShow(time);
		// A time of 0 gets empty display text. A negative time still gets formatted text but an
		// empty id, so only positive times yield an id string.
		return new DataContext(time <= 0 ? "" : String.valueOf(time),showTime,time);
	}
	
	public String getTimeShow(long time){
		return mDateFormat != null ? DateFormatUtils.format(time, mDateFormat) : DateFormatUtils.formatBarsYMdHm(time);
	}
}
