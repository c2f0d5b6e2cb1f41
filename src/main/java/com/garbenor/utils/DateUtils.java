package com.garbenor.utils;

import java.util.Calendar;

/**
 * Day, week, month and quarter bounds in milliseconds, in the default time zone. Weeks run
 * Monday to Sunday. A first day is its 00:00:00.000, a last day its 23:59:59.999. "Today" is
 * the device clock's day.
 */
public class DateUtils {

	/**
	 * A calendar per thread, to be set before use.
	 */
	public static final ThreadLocal<Calendar> ThreadLocalCalendar = new ThreadLocal<Calendar>() {
		@Override
		protected Calendar initialValue() {
			return Calendar.getInstance();
		}
	};

	private static Calendar calendar(long time) {
		Calendar c = ThreadLocalCalendar.get();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTimeInMillis(time);
		return c;
	}

	private static void toDayStart(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	private static void toDayEnd(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
	}

	private static long dayStart(long time) {
		Calendar c = calendar(time);
		toDayStart(c);
		return c.getTimeInMillis();
	}

	public static long getTimePrevDay(long time) {
		Calendar c = calendar(time);
		c.add(Calendar.DAY_OF_YEAR, -1);
		return c.getTimeInMillis();
	}

	public static long getTimeNextDay(long time) {
		Calendar c = calendar(time);
		c.add(Calendar.DAY_OF_YEAR, 1);
		return c.getTimeInMillis();
	}

	public static long getPrevWeek(long time) {
		Calendar c = calendar(time);
		c.add(Calendar.WEEK_OF_YEAR, -1);
		return c.getTimeInMillis();
	}

	public static long getTimePrevMonth(long time) {
		Calendar c = calendar(time);
		c.add(Calendar.MONTH, -1);
		return c.getTimeInMillis();
	}

	public static long getWeekFirstDay(long time) {
		Calendar c = calendar(time);
		int back = (c.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
		c.add(Calendar.DAY_OF_YEAR, -back);
		toDayStart(c);
		return c.getTimeInMillis();
	}

	public static long getWeekLastDay(long time) {
		Calendar c = calendar(getWeekFirstDay(time));
		c.add(Calendar.DAY_OF_YEAR, 6);
		toDayEnd(c);
		return c.getTimeInMillis();
	}

	public static long getMonthFirstDay(long time) {
		Calendar c = calendar(time);
		c.set(Calendar.DAY_OF_MONTH, 1);
		toDayStart(c);
		return c.getTimeInMillis();
	}

	public static long getMonthLastDay(long time) {
		Calendar c = calendar(time);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		toDayEnd(c);
		return c.getTimeInMillis();
	}

	public static long getQuarterFirstDay(long time) {
		Calendar c = calendar(time);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
		toDayStart(c);
		return c.getTimeInMillis();
	}

	public static long getQuarterLastDay(long time) {
		Calendar c = calendar(getQuarterFirstDay(time));
		c.add(Calendar.MONTH, 2);
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		toDayEnd(c);
		return c.getTimeInMillis();
	}

	public static boolean isDateDayEqual(long time1, long time2) {
		return dayStart(time1) == dayStart(time2);
	}

	public static boolean isToday(long time) {
		return isDateDayEqual(time, System.currentTimeMillis());
	}

	public static boolean isYestoday(long time) {
		return isDateDayEqual(time, getTimePrevDay(System.currentTimeMillis()));
	}

	/**
	 * Whether the time falls on a day before today.
	 */
	public static boolean isBeforeToday(long time) {
		return time < dayStart(System.currentTimeMillis());
	}

	public static boolean isInCurrentWeek(long time) {
		return getWeekFirstDay(time) == getWeekFirstDay(System.currentTimeMillis());
	}

	public static boolean isInSameMonth(long time1, long time2) {
		return getMonthFirstDay(time1) == getMonthFirstDay(time2);
	}

	public static boolean isInCurrentMonth(long time) {
		return isInSameMonth(time, System.currentTimeMillis());
	}

	public static boolean isInSameYear(long time1, long time2) {
		int year1 = calendar(time1).get(Calendar.YEAR);
		return year1 == calendar(time2).get(Calendar.YEAR);
	}

	public static boolean isInCurrentYear(long time) {
		return isInSameYear(time, System.currentTimeMillis());
	}
}
