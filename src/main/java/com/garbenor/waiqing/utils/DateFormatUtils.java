/*
 * Builds SimpleDateFormat objects for fixed patterns in the default locale, and formats server
 * times given in seconds by turning them into milliseconds for a Date. Each getter returns a new
 * formatter, so a caller can change or keep one without affecting others.
 * formatYesterdayOrTomorrow compares whole local days through dayIndex. parseTime reads text back
 * into milliseconds.
 */
package com.garbenor.waiqing.utils;

import com.garbenor.core.XApplication;
import com.garbenor.waiqing_core.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats of the app and formatting of server times, which are in seconds. "Bars" formats
 * use "-", "Dot" ones ".", "Direct" ones no separator, the others the Chinese 年月日.
 */
public class DateFormatUtils {

	public static SimpleDateFormat getDateFormat(String pattern){
		return new SimpleDateFormat(pattern, Locale.getDefault());
	}

	public static SimpleDateFormat getYMd(){
		return getDateFormat("yyyy年MM月dd日");
	}

	public static SimpleDateFormat getYM(){
		return getDateFormat("yyyy年MM月");
	}

	public static SimpleDateFormat getMd(){
		return getDateFormat("MM月dd日");
	}

	public static SimpleDateFormat getYMdHm(){
		return getDateFormat("yyyy年MM月dd日 HH:mm");
	}

	public static SimpleDateFormat getHm(){
		return getDateFormat("HH:mm");
	}

	public static SimpleDateFormat getHms(){
		return getDateFormat("HH:mm:ss");
	}

	public static SimpleDateFormat getBarsYMd(){
		return getDateFormat("yyyy-MM-dd");
	}

	public static SimpleDateFormat getBarsYMdHm(){
		return getDateFormat("yyyy-MM-dd HH:mm");
	}

	public static SimpleDateFormat getBarsMd(){
		return getDateFormat("MM-dd");
	}

	public static SimpleDateFormat getBarsMdHm(){
		return getDateFormat("MM-dd HH:mm");
	}

	public static SimpleDateFormat getDotYMd(){
		return getDateFormat("yyyy.MM.dd");
	}

	public static SimpleDateFormat getDotMd(){
		return getDateFormat("MM.dd");
	}

	public static DateFormat getDirectYMd(){
		return getDateFormat("yyyyMMdd");
	}

	public static DateFormat getDirectYM(){
		return getDateFormat("yyyyMM");
	}

	/**
	 * A time in seconds in the given format.
	 */
	public static String format(long timeSecond, DateFormat df){
		// Seconds times 1000 gives the milliseconds Date expects; the multiplication is done in
		// long, so it does not overflow int.
		return df.format(new Date(timeSecond * 1000));
	}

	public static String formatMd(long timeSecond){
		return format(timeSecond, getMd());
	}

	public static String formatBarsYMd(long timeSecond){
		return format(timeSecond, getBarsYMd());
	}

	public static String formatBarsYMdHm(long timeSecond){
		return format(timeSecond, getBarsYMdHm());
	}

	public static String formatBarsYMdHms(long timeSecond){
		return format(timeSecond, getDateFormat("yyyy-MM-dd HH:mm:ss"));
	}

	/**
	 * As format, with "昨天"/"明天" before a time of yesterday or tomorrow.
	 */
	public static String formatYesterdayOrTomorrow(long timeSecond, DateFormat df){
		Calendar today = Calendar.getInstance();
		// "Today" comes from XApplication.getFixSystemTime(), not from the Calendar's own current
		// time.
		today.setTimeInMillis(XApplication.getFixSystemTime());
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(timeSecond * 1000);
		// The difference counts calendar days, not 24-hour spans: -1 prefixes yesterday, 1
		// prefixes tomorrow, and anything else (including 0) returns the plain text.
		int diff = dayIndex(day) - dayIndex(today);
		String text = format(timeSecond, df);
		if(diff == -1){
			return XApplication.getApplication().getString(R.string.yesterday) + " " + text;
		}else if(diff == 1){
			return XApplication.getApplication().getString(R.string.start_tomorrow) + " " + text;
		}
		return text;
	}

	private static int dayIndex(Calendar c){
		Calendar zero = Calendar.getInstance();
		// clear() zeroes hour, minute, second and millisecond, so zero holds local midnight of c's
		// date.
		zero.clear();
		zero.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		// Adding the zone and DST offsets to local midnight gives an exact multiple of a day. With
		// +8h, midnight is 16:00 UTC the day before, plus 8h gives 00:00 UTC. Consecutive dates
		// then differ by exactly 1.
		return (int) ((zero.getTimeInMillis() + zero.get(Calendar.ZONE_OFFSET) + zero.get(Calendar.DST_OFFSET)) / (24L * 60 * 60 * 1000));
	}

	/**
	 * The time (milliseconds) a text in the pattern names; 0 when it can't be read.
	 */
	public static long parseTime(String text, String pattern){
		try{
			return getDateFormat(pattern).parse(text).getTime();
		}catch(Exception e){
			// A ParseException, or any other failure such as null text, gives 0.
			return 0;
		}
	}
}
