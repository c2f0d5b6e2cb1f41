package com.garbenor.waiqing.utils;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing_core.R;

import java.util.Calendar;

/**
 * Spans and ranges of times, in seconds unless named otherwise: the words of a duration, the range
 * of a quick time option (today, this week...) and the texts of ranges.
 */
public class TimeUtils {

	/**
	 * A duration as "2小时5分钟": the hours when there are any, the minutes when showMinute (and there
	 * are any, or no hours), the seconds when showSecond.
	 */
	public static String getDisTimeShow(long second, boolean showSecond, boolean showMinute){
		long hour = second / 3600;
		long minute = second % 3600 / 60;
		StringBuilder sb = new StringBuilder();
		if(hour > 0){
			sb.append(hour).append(WUtils.getString(R.string.hour));
		}
		if(showMinute && (minute > 0 || hour == 0)){
			sb.append(minute).append(WUtils.getString(R.string.fenzhong));
		}
		if(showSecond){
			sb.append(second % 60).append("秒");
		}
		return sb.toString();
	}

	/**
	 * The hours from start to end, to one decimal place.
	 */
	public static float getDisHours(long start, long end){
		return Math.round((end - start) / 360f) / 10f;
	}

	/**
	 * The whole days from start to end.
	 */
	public static int getDisDays(long start, long end){
		return (int)((end - start) / (24 * 60 * 60));
	}

	/**
	 * A day of a week's range (the time in milliseconds): "2024-01-01".
	 */
	public static String getWeekTimeFormat(long timeMillis){
		return DateFormatUtils.format(timeMillis / 1000, DateFormatUtils.getBarsYMd());
	}

	/**
	 * The month parameter of a time: "202401".
	 */
	public static String buildHttpValueMonth(long timeSecond){
		return DateFormatUtils.format(timeSecond, DateFormatUtils.getDirectYM());
	}

	/**
	 * "2024-01-01 ~ 2024-01-31"; an open end leaves that side out.
	 */
	public static String getStartToEndTimeDesc(long start, long end){
		StringBuilder sb = new StringBuilder();
		if(start > 0){
			sb.append(DateFormatUtils.formatBarsYMd(start));
		}
		sb.append(" ~ ");
		if(end > 0){
			sb.append(DateFormatUtils.formatBarsYMd(end));
		}
		return sb.toString().trim();
	}

	/**
	 * The range of a quick time option by its words (today, yesterday, this week, last week, this
	 * month, last month, this quarter), from its first to its last second.
	 */
	public static DataContext buildStartAndEndTime(String name){
		Calendar start = Calendar.getInstance();
		start.setFirstDayOfWeek(Calendar.MONDAY);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		Calendar end = (Calendar)start.clone();
		if(WUtils.getString(R.string.today).equals(name)){
			end.add(Calendar.DAY_OF_MONTH, 1);
		}else if(WUtils.getString(R.string.yesterday).equals(name)){
			start.add(Calendar.DAY_OF_MONTH, -1);
		}else if(WUtils.getString(R.string.this_week).equals(name)
				|| WUtils.getString(R.string.last_week).equals(name)){
			start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			if(WUtils.getString(R.string.last_week).equals(name)){
				start.add(Calendar.WEEK_OF_YEAR, -1);
			}
			end.setTimeInMillis(start.getTimeInMillis());
			end.add(Calendar.WEEK_OF_YEAR, 1);
		}else if(WUtils.getString(R.string.this_month).equals(name)
				|| WUtils.getString(R.string.last_month).equals(name)){
			start.set(Calendar.DAY_OF_MONTH, 1);
			if(WUtils.getString(R.string.last_month).equals(name)){
				start.add(Calendar.MONTH, -1);
			}
			end.setTimeInMillis(start.getTimeInMillis());
			end.add(Calendar.MONTH, 1);
		}else if(WUtils.getString(R.string.this_quarter).equals(name)){
			start.set(Calendar.DAY_OF_MONTH, 1);
			start.set(Calendar.MONTH, start.get(Calendar.MONTH) / 3 * 3);
			end.setTimeInMillis(start.getTimeInMillis());
			end.add(Calendar.MONTH, 3);
		}else{
			return new DataContext(null, name);
		}
		return new DataContext(null, name).setStartAndEndTime(start.getTimeInMillis() / 1000,
				end.getTimeInMillis() / 1000 - 1);
	}
}
