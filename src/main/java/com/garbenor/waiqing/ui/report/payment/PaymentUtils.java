package com.garbenor.waiqing.ui.report.payment;

import com.garbenor.waiqing.utils.WUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Texts of payment (collection) rows.
 */
public class PaymentUtils {

	/**
	 * A time in seconds (as text) in the pattern, e.g. "1765300000" with "yyyy-MM-dd" gives
	 * "2025-12-10"; "" when the text is no time.
	 */
	public static String simpleFormatDate(String timeSecond, String pattern) {
		long t;
		try {
			t = Long.parseLong(timeSecond.trim());
		} catch (RuntimeException e) {
			return "";
		}
		if (t <= 0) {
			return "";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(t * 1000));
	}

	/**
	 * A money amount with its two decimals, e.g. "12.5" gives "12.50"; "0.00" for no amount.
	 */
	public static String getFormatedMoney(String money) {
		return String.format(Locale.US, "%.2f", WUtils.safeParseDouble(money));
	}
}
