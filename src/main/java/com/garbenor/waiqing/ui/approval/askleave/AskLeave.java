package com.garbenor.waiqing.ui.approval.askleave;

import com.garbenor.waiqing.ui.approval.ApplyItem;

/**
 * A leave request; hours_val is its length in seconds.
 */
public class AskLeave extends ApplyItem {

	private static final long serialVersionUID = 1L;

	public String hours_val;

	public AskLeave(String id) {
		super(id);
	}

	/**
	 * The seconds as days of hoursPerDay hours, to one decimal (43200 at 8 hours a day gives 1.5);
	 * 0 when the seconds are not a number.
	 */
	public float convertSecondToDay(String seconds, int hoursPerDay) {
		try {
			float days = Float.parseFloat(seconds) / 3600f / hoursPerDay;
			return Math.round(days * 10) / 10f;
		} catch (Exception e) {
			return 0;
		}
	}
}
