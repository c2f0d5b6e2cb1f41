/*
 * Working replacement for android-datepicker (net.simonvt.datepicker): year, month and day wheels
 * (net.simonvt.numberpicker, ids year, month and day), kept within the minimum and maximum dates.
 * Months count from 0.
 */
package net.simonvt.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import net.simonvt.numberpicker.NumberPicker;
import net.simonvt.numberpicker.R;

import java.util.Calendar;

public class DatePicker extends FrameLayout {

	/**
	 * Fixed month labels here; the library's DatePicker shows the locale's short month names.
	 */
	private static final String[] MONTHS = { "1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月", "10月", "11月",
			"12月" };

	private final NumberPicker mYearSpinner;
	private final NumberPicker mMonthSpinner;
	private final NumberPicker mDaySpinner;
	private final Calendar mCurrentDate = Calendar.getInstance();
	private final Calendar mMinDate = Calendar.getInstance();
	private final Calendar mMaxDate = Calendar.getInstance();

	public DatePicker(Context context) {
		this(context, null);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.libs_np_date_picker, this, true);
		mYearSpinner = (NumberPicker) findViewById(R.id.year);
		mMonthSpinner = (NumberPicker) findViewById(R.id.month);
		mDaySpinner = (NumberPicker) findViewById(R.id.day);
		mMinDate.clear();
		mMinDate.set(1900, 0, 1);
		mMaxDate.clear();
		mMaxDate.set(2100, 11, 31);
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {

			// New values are set as is, so the month wheel wrapping from 11 to 0 keeps the year
			// and the day wheel wrapping to 1 keeps the month; Android's DatePicker, which the
			// library follows, moves on a year or month.
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				Calendar date = (Calendar) mCurrentDate.clone();
				if (picker == mYearSpinner) {
					date.set(Calendar.DAY_OF_MONTH, 1);
					date.set(Calendar.YEAR, newVal);
					date.set(Calendar.DAY_OF_MONTH, Math.min(mCurrentDate.get(Calendar.DAY_OF_MONTH),
							date.getActualMaximum(Calendar.DAY_OF_MONTH)));
				} else if (picker == mMonthSpinner) {
					date.set(Calendar.DAY_OF_MONTH, 1);
					date.set(Calendar.MONTH, newVal);
					date.set(Calendar.DAY_OF_MONTH, Math.min(mCurrentDate.get(Calendar.DAY_OF_MONTH),
							date.getActualMaximum(Calendar.DAY_OF_MONTH)));
				} else {
					date.set(Calendar.DAY_OF_MONTH, newVal);
				}
				setDate(date.getTimeInMillis());
			}
		};
		mYearSpinner.setOnValueChangedListener(listener);
		mMonthSpinner.setOnValueChangedListener(listener);
		mDaySpinner.setOnValueChangedListener(listener);
		updateSpinners();
	}

	/**
	 * No change listener is taken; the library's init has a fourth argument, an
	 * OnDateChangedListener told of each change.
	 */
	public void init(int year, int monthOfYear, int dayOfMonth) {
		Calendar date = Calendar.getInstance();
		date.clear();
		date.set(year, monthOfYear, dayOfMonth);
		setDate(date.getTimeInMillis());
	}

	public void setMinDate(long minDate) {
		mMinDate.setTimeInMillis(minDate);
		setDate(mCurrentDate.getTimeInMillis());
	}

	public void setMaxDate(long maxDate) {
		mMaxDate.setTimeInMillis(maxDate);
		setDate(mCurrentDate.getTimeInMillis());
	}

	public int getYear() {
		return mCurrentDate.get(Calendar.YEAR);
	}

	public int getMonth() {
		return mCurrentDate.get(Calendar.MONTH);
	}

	public int getDayOfMonth() {
		return mCurrentDate.get(Calendar.DAY_OF_MONTH);
	}

	private void setDate(long millis) {
		mCurrentDate.setTimeInMillis(Math.max(mMinDate.getTimeInMillis(), Math.min(mMaxDate.getTimeInMillis(), millis)));
		updateSpinners();
	}

	private boolean same(Calendar a, int field) {
		return a.get(Calendar.YEAR) == mCurrentDate.get(Calendar.YEAR)
				&& (field == Calendar.YEAR || a.get(Calendar.MONTH) == mCurrentDate.get(Calendar.MONTH));
	}

	private void updateSpinners() {
		mYearSpinner.setMinValue(mMinDate.get(Calendar.YEAR));
		mYearSpinner.setMaxValue(mMaxDate.get(Calendar.YEAR));
		mYearSpinner.setWrapSelectorWheel(false);
		mYearSpinner.setValue(getYear());

		int minMonth = same(mMinDate, Calendar.YEAR) ? mMinDate.get(Calendar.MONTH) : 0;
		int maxMonth = same(mMaxDate, Calendar.YEAR) ? mMaxDate.get(Calendar.MONTH) : 11;
		mMonthSpinner.setDisplayedValues(null);
		mMonthSpinner.setMinValue(minMonth);
		mMonthSpinner.setMaxValue(maxMonth);
		String[] names = new String[maxMonth - minMonth + 1];
		System.arraycopy(MONTHS, minMonth, names, 0, names.length);
		mMonthSpinner.setDisplayedValues(names);
		mMonthSpinner.setWrapSelectorWheel(minMonth == 0 && maxMonth == 11);
		mMonthSpinner.setValue(getMonth());

		int minDay = same(mMinDate, Calendar.MONTH) ? mMinDate.get(Calendar.DAY_OF_MONTH) : 1;
		int maxDay = same(mMaxDate, Calendar.MONTH) ? mMaxDate.get(Calendar.DAY_OF_MONTH)
				: mCurrentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		mDaySpinner.setMinValue(minDay);
		mDaySpinner.setMaxValue(maxDay);
		mDaySpinner.setWrapSelectorWheel(minDay == 1 && maxDay == mCurrentDate.getActualMaximum(Calendar.DAY_OF_MONTH));
		mDaySpinner.setValue(getDayOfMonth());
	}
}
