package com.garbenor.waiqing.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A month calendar whose days carry records, as the server lists them (CalendarRecordData).
 */
public class XCalendarMonthWeekView extends CalendarMonthWeekView {

	/**
	 * A day's record as the server lists it: the day (yyyyMMdd), whether it was abnormal and the
	 * mark shown on it.
	 */
	public static class CalendarRecordData {
		public String	day;
		public boolean	is_abnormal;
		public String	schema;

		public String getSchema() {
			return schema;
		}
	}

	public XCalendarMonthWeekView(Context context) {
		super(context);
	}

	public XCalendarMonthWeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
