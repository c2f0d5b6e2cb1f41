/*
 * Working replacement for CalendarView (com.haibin.calendarview): holds a CalendarView above the
 * content; shrinking turns the calendar into the selected day's week, expanding back into the
 * month.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class CalendarLayout extends LinearLayout {

	private boolean mExpand = true;

	public CalendarLayout(Context context) {
		this(context, null);
	}

	public CalendarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public boolean isExpand() {
		return mExpand;
	}

	public boolean expand() {
		return setExpand(true);
	}

	public boolean shrink() {
		return setExpand(false);
	}

	private boolean setExpand(boolean expand) {
		CalendarView calendarView = findCalendarView();
		if (calendarView == null || mExpand == expand) {
			return false;
		}
		mExpand = expand;
		calendarView.setWeekMode(!expand);
		return true;
	}

	private CalendarView findCalendarView() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof CalendarView) {
				return (CalendarView) child;
			}
		}
		return null;
	}
}
