package com.garbenor.waiqing.ui.workreport;

import android.app.Activity;
import android.widget.TextView;

import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The work reports' functions: daily ("35"), weekly ("36") and monthly ("37") reports, each with
 * its statistics and not-submitted lists (/daily/..., /weekly/..., /monthly/...), and the users
 * reminded to submit.
 */
public class WorkReportUtils {

	/** uid + report type of the users reminded (WorkReportNotifyPlugin). */
	private static final Set<String> sReminded = new HashSet<String>();

	static String getPathPrefix(String funId) {
		if ("35".equals(funId)) {
			return "/daily";
		} else if ("36".equals(funId)) {
			return "/weekly";
		}
		return "/monthly";
	}

	/**
	 * The submission table of the function's reports (a row per user, a cell per period).
	 */
	public static String getStatisticUrl(String funId) {
		return getPathPrefix(funId) + "/statistic";
	}

	/**
	 * Who has not submitted the function's report for a period.
	 */
	public static String getNoSubmitUrl(String funId) {
		return getPathPrefix(funId) + "/nosubmit";
	}

	/**
	 * One report of the function, by its id (WorkReportDetailActivity).
	 */
	public static String getDetailUrl(String funId) {
		return getPathPrefix(funId) + "/detail";
	}

	/**
	 * Reminds a user to submit (WorkReportNotifyPlugin).
	 */
	public static String getNotifyUrl(String funId) {
		return getPathPrefix(funId) + "/notice";
	}

	public static String getStatisticTitle(String funId) {
		if ("35".equals(funId)) {
			return WUtils.getString(R.string.workreport_statistic_daily);
		} else if ("36".equals(funId)) {
			return WUtils.getString(R.string.workreport_statistic_weekly);
		}
		return WUtils.getString(R.string.workreport_statistic_monthly);
	}

	public static String getStatisticTitle(Activity activity) {
		return getStatisticTitle(WUtils.getFunId(activity));
	}

	/**
	 * A week given by its first day (seconds) without years: "01-06 ~ 01-12".
	 */
	public static String getWeekTimeFormatNoYears(String value) {
		long start = Long.parseLong(value);
		return DateFormatUtils.format(start, DateFormatUtils.getDateFormat("MM-dd")) + " ~ "
				+ DateFormatUtils.format(start + 6 * 24 * 3600, DateFormatUtils.getDateFormat("MM-dd"));
	}

	static void setReminded(String uid, String type) {
		sReminded.add(uid + "_" + type);
	}

	/**
	 * The remind button of a user: "remind", or "reminded" (disabled) once reminded.
	 */
	public static void setRemind(TextView tvRemind, String uid, String type) {
		boolean reminded = sReminded.contains(uid + "_" + type);
		tvRemind.setText(reminded ? R.string.workreport_reminded : R.string.workreport_remind);
		tvRemind.setEnabled(!reminded);
	}
}
