/*
 * Turns a long timestamp property into a DataContext whose id is that number as text and whose
 * description is the formatted time. It uses the bars year-month-day-hour-minute format unless
 * setDateFormat supplied another.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.utils.DateFormatUtils;

import java.text.SimpleDateFormat;

public class TimeValuesDataContextCreator extends SimpleValuesDataContextCreator{

	private SimpleDateFormat mDateFormat;
	
	public TimeValuesDataContextCreator(String key) {
		super(key);
	}
	
	public TimeValuesDataContextCreator setDateFormat(SimpleDateFormat df){
		mDateFormat = df;
		return this;
	}

	public SimpleDateFormat getDateFormat(){
		return mDateFormat;
	}

	@Override
	public DataContext createDataContext(Propertys p) {
		String desc = null;
		long time = p.getLongValue(getKey());
		SimpleDateFormat format = mDateFormat == null ? DateFormatUtils.getBarsYMdHm() : mDateFormat;
		// Zero or negative times leave the description null but still produce an id. For example,
		// time 0 gives id "0" with no text.
		if(time > 0){
			desc = DateFormatUtils.format(time, format);
		}
		return new DataContext(String.valueOf(time), desc);
	}

}
