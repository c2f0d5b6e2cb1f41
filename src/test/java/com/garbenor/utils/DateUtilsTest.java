/*
 * Builds local times with Calendar and checks how DateUtils finds the bounds of weeks, quarters
 * and months. It also checks how it compares days.
 */
package com.garbenor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class DateUtilsTest {

	/**
	 * clear() zeroes the seconds and milliseconds, and m - 1 turns the 1-based month into
	 * Calendar's 0-based one.
	 */
	private static long time(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d, h, min);
		return c.getTimeInMillis();
	}

	@Test
	public void weeksRunMondayToSundayAndQuartersByThreeMonths() {
		// 2024-05-15 is a Wednesday
		long t = time(2024, 5, 15, 10, 30);
		assertEquals(time(2024, 5, 13, 0, 0), DateUtils.getWeekFirstDay(t));
		// A period's last moment is the next period's start minus 1 ms.
		assertEquals(time(2024, 5, 20, 0, 0) - 1, DateUtils.getWeekLastDay(t));
		// Sunday 19 May at 23:00 still belongs to the week from Monday 13 May, so weeks run Monday
		// to Sunday.
		assertEquals(time(2024, 5, 13, 0, 0), DateUtils.getWeekFirstDay(time(2024, 5, 19, 23, 0)));
		assertEquals(time(2024, 4, 1, 0, 0), DateUtils.getQuarterFirstDay(t));
		assertEquals(time(2024, 7, 1, 0, 0) - 1, DateUtils.getQuarterLastDay(t));
		// 2024 is a leap year, so February's last moment is 1 March minus 1 ms, the end of the
		// 29th.
		assertEquals(time(2024, 3, 1, 0, 0) - 1, DateUtils.getMonthLastDay(time(2024, 2, 10, 0, 0)));
	}

	@Test
	public void dayComparisons() {
		assertTrue(DateUtils.isDateDayEqual(time(2024, 5, 15, 0, 0), time(2024, 5, 15, 23, 59)));
		// One minute apart but across midnight, so the two times fall on different days.
		assertFalse(DateUtils.isDateDayEqual(time(2024, 5, 15, 23, 59), time(2024, 5, 16, 0, 0)));
		long now = System.currentTimeMillis();
		assertTrue(DateUtils.isToday(now));
		assertTrue(DateUtils.isYestoday(DateUtils.getTimePrevDay(now)));
		assertTrue(DateUtils.isBeforeToday(DateUtils.getTimePrevDay(now)));
		assertFalse(DateUtils.isBeforeToday(now));
	}
}
