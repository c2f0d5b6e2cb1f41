/*
 * Reads a long time under the key and returns a DataContext with empty id and text. Its start and
 * end are the values DateUtils gives for the first and last day of that time's week.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import com.garbenor.utils.DateUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;

public class WeekValuesDataContextCreator extends SimpleValuesDataContextCreator{

	public WeekValuesDataContextCreator(String key) {
		super(key);
	}

	@Override
	public DataContext createDataContext(Propertys p) {
		long time = p.getLongValue(getKey());
		long startTime = DateUtils.getWeekFirstDay(time);
		long endTime = DateUtils.getWeekLastDay(time);
		return new DataContext("", startTime, endTime, "");
	}

}
