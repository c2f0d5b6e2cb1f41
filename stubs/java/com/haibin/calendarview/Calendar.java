/*
 * Working replacement for CalendarView (com.haibin.calendarview): one day (month counted from 1),
 * with the mark (scheme text and colour) that the app puts on it. Its text form "yyyyMMdd" is the
 * key under which marks are added.
 */
package com.haibin.calendarview;

import java.util.Locale;

public class Calendar {

	private int year;
	private int month;
	private int day;
	private String scheme;
	private int schemeColor;

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public int getSchemeColor() {
		return schemeColor;
	}

	public void setSchemeColor(int schemeColor) {
		this.schemeColor = schemeColor;
	}

	public boolean hasScheme() {
		return scheme != null && scheme.length() > 0;
	}

	/** Midnight at the start of the day, local time. */
	public long getTimeInMillis() {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day);
		return c.getTimeInMillis();
	}

	public boolean isCurrentDay() {
		java.util.Calendar now = java.util.Calendar.getInstance();
		return now.get(java.util.Calendar.YEAR) == year && now.get(java.util.Calendar.MONTH) + 1 == month
				&& now.get(java.util.Calendar.DAY_OF_MONTH) == day;
	}

	static Calendar of(java.util.Calendar c) {
		Calendar day = new Calendar();
		day.setYear(c.get(java.util.Calendar.YEAR));
		day.setMonth(c.get(java.util.Calendar.MONTH) + 1);
		day.setDay(c.get(java.util.Calendar.DAY_OF_MONTH));
		return day;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Calendar)) {
			return false;
		}
		Calendar c = (Calendar) o;
		return c.year == year && c.month == month && c.day == day;
	}

	@Override
	public int hashCode() {
		return (year * 12 + month) * 31 + day;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%04d%02d%02d", year, month, day);
	}
}
