/*
 * Relative server paths for the attendance features, kept as string constants. DakaManager also
 * uses CLASS_UPDATE_CLASS and CLASS_DAKA_ALARM as event codes, so changing those values changes
 * which events it listens to.
 */
package com.garbenor.waiqing.ui.daka;

public class DakaURL {
	/**
	 * Most paths here sit under /attendance; USER_AUTH is the only one under /user and
	 * CALENDAR_GETINFO the only one under /presence.
	 */
	public static final String DakaExceptionDay = "/attendance/exceptionday";
	public static final String CheckInRecordExplain = "/attendance/explain";
	
	/**
	 * Returns the user's authorization list.
	 */
	public static final String USER_AUTH = "/user/auth/list";
	/**
	 * 打卡
	 */
	public static final String Daka = "/attendance/clockin";
	/**
	 * 获取打卡信息
	 */
	public static final String GetDakaInfo = "/attendance/timeparam";
	/**
	 * 每个人某一月的数据
	 */
	public static final String DakaMonthSummary = "/attendance/monthstat";
	/**
	 * 每个月的记录
	 */
	public static final String DakaUserMonthRecord = "/attendance/monthusers";
	/**
	 * 个人某一月的打卡情况
	 */
	public static final String DakaUserMonthDetail = "/attendance/monthuser";
	/**
	 * 某个人某一天的详细记录
	 */
	public static final String DakaDayDetail = "/attendance/day";
	
	/**
	 * 某日考勤详情
	 */
	public static final String CheckInRecordDayDetail = "/attendance/daydet";
	
	/**假条*/
	public static final String TuneOff = "/attendance/attendance/Vacation";
	/**
	 * 个人月考勤统计记录
	 */
	public static final String CheckInRecord = "/attendance/month";
	
	/**
	 * 考勤 - 班次 - 列表
	 */
	public static final String CLASS_CLASSES_LIST = "/attendance/classes/list";
	/**
	 * 考勤 - 班次 - clickdata
	 */
	public static final String CLASS_SUMMARY = "/attendance/classes/clickdata";
	/**
	 * 考勤 - 班次 - choose
	 */
	public static final String CLASS_UPDATE_CLASS = "/attendance/classes/choose";

	/**
	 * 考勤 - 班次 - clockin
	 */
	public static final String CLASS_DAKA = "/attendance/classes/clockin";
	/**
	 * 考勤 - 班次-clicknexttime
	 */
	public static final String CLASS_DAKA_ALARM = "/attendance/classes/clicknexttime";
	/**
	 * 考勤 - 班次 - day
	 */
	public static final String CLASS_DAKA_RECORD_IN_DAY = "/attendance/classes/day";
	/**
	 * 考勤 - 班次 - month
	 */
	public static final String CLASS_DAKA_RECORD_IN_MONTH = "/attendance/classes/month";



	/**
	 * 日历 - getInfo
	 */
	public static final String CALENDAR_GETINFO = "/presence/calendar/getInfo";
}
