package com.garbenor.common;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Lets the user pick a day in the system's date picker dialog, starting at the given time and
 * kept between the min and max times (ms; 0 for no bound). The listener gets the picked day
 * (at the start time's time of day).
 */
public class DatePickerDialogLauncher {

	public interface OnDateChooseListener {
		public void onDateChoosed(Calendar c);
	}

	private long mTime = System.currentTimeMillis();
	private long mMaxTime;
	private long mMinTime;
	private OnDateChooseListener mListener;

	public DatePickerDialogLauncher setTime(long time) {
		if (time > 0) {
			mTime = time;
		}
		return this;
	}

	public DatePickerDialogLauncher setMaxTime(long time) {
		mMaxTime = time;
		return this;
	}

	public DatePickerDialogLauncher setMinTime(long time) {
		mMinTime = time;
		return this;
	}

	public DatePickerDialogLauncher setOnDateChooseListener(OnDateChooseListener listener) {
		mListener = listener;
		return this;
	}

	public void onLaunch(Activity activity) {
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mTime);
		DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				c.set(year, month, dayOfMonth);
				if (mListener != null) {
					mListener.onDateChoosed(c);
				}
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		if (mMaxTime > 0) {
			dialog.getDatePicker().setMaxDate(mMaxTime);
		}
		if (mMinTime > 0) {
			dialog.getDatePicker().setMinDate(mMinTime);
		}
		dialog.show();
	}
}
