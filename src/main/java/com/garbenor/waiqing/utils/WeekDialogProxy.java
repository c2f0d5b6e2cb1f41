/*
 * Turns a date picker dialog into a year-and-week chooser: the day spinner is hidden, the month
 * spinner shows the weeks of the selected year and the year spinner picks the year. Weeks run
 * Monday to Sunday, but the first week of a year starts on January 1 even when that is not a
 * Monday; its label then shows the Monday in the previous year. updateWeeks rebuilds the week
 * labels and day-of-year ranges when the year in mCurrentDate changes, then sets the week spinner
 * bounds from the min and max limits, and updateSpinners pushes the selection and dialog title.
 * Spinner changes go through onValueChange, and confirming the dialog reports the chosen year,
 * week and day range to the listener.
 */
package com.garbenor.waiqing.utils;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garbenor.waiqing_core.R;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.datepicker.DatePickerDialog;
import net.simonvt.numberpicker.NumberPicker;

/**
 * Registered both as the value listener of the two spinners and as the dialog's date-set listener.
 */
public class WeekDialogProxy implements NumberPicker.OnValueChangeListener,
		DatePickerDialog.OnDateSetListener {

	/**
	 * Year spinner bounds; setMinDate and setMaxDate narrow them.
	 */
	private int minyear = 1900;
	/**
	 * minweek and maxweek stay -1, meaning no week limit, until the date setters store a 1-based
	 * week index.
	 */
	private int minweek = -1;
	private int maxyear = 2100;
	private int maxweek = -1;
	/**
	 * Year whose weeks are currently built into weeks and rangs; starting at 0 makes the first
	 * updateWeeks call rebuild.
	 */
	private int years = 0;
	/**
	 * Selected week, 1-based, so the spinner value is week - 1 and rangs[week - 1] holds its day
	 * range.
	 */
	private int week = 0;
	/**
	 * Set once updateWeeks has picked the week containing the current day; after that, year
	 * changes keep the week index instead of re-selecting from the date.
	 */
	private boolean first = false;

	/**
	 * Day-of-year span of one week in year; for a first week that began in the previous year,
	 * daystart is still 1.
	 */
	public static class DayRange {
		int daystart;
		int dayend;
		int year;

	}

	/**
	 * Parallel to weeks: entry i is the range of week i + 1.
	 */
	private DayRange[] rangs;

	/**
	 * Spinner labels, one per week of years: the localized week number followed by the MM-dd start
	 * and end.
	 */
	private String[] weeks;

	private OnDateSetListener mListener;

	/**
	 * The callback used to indicate the user is done choosing the week.
	 */
	public interface OnDateSetListener {

		/**
		 * @param view
		 *            The date picker of the dialog.
		 * @param year
		 *            The year that was set.
		 * @param weekIndex
		 *            The index of the week within the year, starting at 1.
		 * @param dayStart
		 *            The day of the year the week starts on.
		 * @param dayEnd
		 *            The day of the year the week ends on.
		 */
		void DateSet(DatePicker view, int year, int weekIndex,
				int dayStart, int dayEnd);
	}

	DatePicker datePicker;

	/**
	 * Its year decides which year is built; updateWeeks and getWeeks move its day of year while
	 * scanning and put it back afterwards.
	 */
	private Calendar mCurrentDate;
	DatePickerDialog dialog;
	NumberPicker mWeekSpinner;
	NumberPicker mYearSpinner;
	EditText mWeekSpinnerInput;
	EditText mYearSpinnerInput;
	private Locale mCurrentLocale;

	/**
	 * Walks the year week by week from January 1 until reaching the week that holds the given day.
	 * If that is a Monday-start week running past December 31, it counts as the next year's first
	 * week and January 1 of that year is returned, at the current time of day; otherwise time
	 * comes back unchanged. Example: in a 365-day year whose last Monday is day 363, days 363 to
	 * 365 map to January 1 of the next year.
	 */
	private long getFixWeekTime(long time){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		final int thisyear = c.get(Calendar.YEAR);
		int MaxDayOfYear = c.getActualMaximum(Calendar.DAY_OF_YEAR);
		final int currentday = c.get(Calendar.DAY_OF_YEAR);
		c.set(Calendar.DAY_OF_YEAR, 1);
		int dofweek = c.get(Calendar.DAY_OF_WEEK);
		
		for (int m = 1; m <= MaxDayOfYear; m++) {
			// Calendar uses 2 for Monday: a full week starting on day m covers m to m + 6, and
			// after m += 6 the loop's m++ lands on the next Monday.
			if (dofweek == 2) {
				if (m + 6 >= currentday) {
					// the week runs into the next year: use its first day
					if (m + 6 > MaxDayOfYear){
						Calendar c2 = Calendar.getInstance();
						c2.set(Calendar.YEAR,thisyear + 1);
						c2.set(Calendar.MONTH,0);
						c2.set(Calendar.DAY_OF_MONTH,1);
						return c2.getTimeInMillis();
					}
					break;
				} else {
					dofweek = 2;
					m = m + 6;
					
				}
			} else if (dofweek == 1) {
				// January 1 is a Sunday: the first week is that single day and day 2 is the next
				// Monday.
				int weektoadd = (2 - dofweek);
				if (m + weektoadd - 1 >= currentday) {
					break;
				} else {
					dofweek = 2;
					m = m + weektoadd - 1;
				}
			} else {
				// Tuesday to Saturday: the first week runs to the first Sunday, 9 - dofweek days;
				// a Thursday (5) gives days 1 to 4.
				int weektoadd = (7 - dofweek + 2);
				if (m + weektoadd - 1 >= currentday) {
					break;
				} else {
					dofweek = 2;
					m = m + weektoadd - 1;
				}
			}
		}
		
		return time;

	}
	/**
	 * The time is first passed through getFixWeekTime so a date in a week crossing into the next
	 * year counts for that next year.
	 */
	public void setMaxDate(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getFixWeekTime(time));
		setMaxDate(c);
	}
	public void setMinDate(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getFixWeekTime(time));
		setMinDate(c);
	}

	/**
	 * setCurrentLocale must run first because it creates mCurrentDate, which is used below. The
	 * dialog opens at the given date with its day spinner hidden and its month spinner reused for
	 * weeks; each spinner's inner EditText is kept so updateInputState can drop keyboard focus.
	 */
	public WeekDialogProxy(Context context, OnDateSetListener callBack,
			long time) {
		setCurrentLocale(Locale.getDefault());
		// tweak the spinners
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		dialog = new DatePickerDialog(context, R.style.DatePickerDialog, this,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE));
		mListener = callBack;
		datePicker = dialog.getDatePicker();
		View dayOfMonthSpinner = datePicker.findViewById(R.id.day);
		dayOfMonthSpinner.setVisibility(View.GONE);
		mWeekSpinner = (NumberPicker) dialog.getDatePicker().findViewById(
				R.id.month);
		mWeekSpinnerInput = (EditText) mWeekSpinner.findViewById(R.id.np__numberpicker_input);
		mWeekSpinner.setOnLongPressUpdateInterval(200);
		mWeekSpinner.setOnValueChangedListener(this);

		mYearSpinner = (NumberPicker) dialog.getDatePicker().findViewById(
				R.id.year);
		mYearSpinnerInput = (EditText) mYearSpinner.findViewById(R.id.np__numberpicker_input);
		mYearSpinner.setOnValueChangedListener(this);
		mYearSpinner.setOnLongPressUpdateInterval(100);

		// The fixed time decides the year and the first selected week; updateWeeks builds the
		// labels before updateSpinners reads weeks[week - 1].
		mCurrentDate.setTimeInMillis(getFixWeekTime(time));
		updateWeeks();
		updateSpinners();
		setTextSizeOfWheel(12);

	}

	/**
	 * Starts at the current time.
	 */
	public WeekDialogProxy(Context context, OnDateSetListener callBack) {
		this(context, callBack, System.currentTimeMillis());

	}
	/**
	 * Same wiring as the millisecond constructor; month is 0-based as in Calendar, and the time of
	 * day comes from the current clock.
	 */
	public WeekDialogProxy(Context context, int year, int month, int day,
			OnDateSetListener callBack) {
		setCurrentLocale(Locale.getDefault());
		// tweak the spinners
		dialog = new DatePickerDialog(context, R.style.DatePickerDialog, this,
				year, month, day);
		mListener = callBack;
		datePicker = dialog.getDatePicker();
		View dayOfMonthSpinner = datePicker.findViewById(R.id.day);
		dayOfMonthSpinner.setVisibility(View.GONE);
		mWeekSpinner = (NumberPicker) dialog.getDatePicker().findViewById(
				R.id.month);
		mWeekSpinnerInput = (EditText) mWeekSpinner.findViewById(R.id.np__numberpicker_input);
		mWeekSpinner.setOnLongPressUpdateInterval(200);
		mWeekSpinner.setOnValueChangedListener(this);

		mYearSpinner = (NumberPicker) dialog.getDatePicker().findViewById(
				R.id.year);
		mYearSpinnerInput = (EditText) mYearSpinner.findViewById(R.id.np__numberpicker_input);
		mYearSpinner.setOnValueChangedListener(this);
		mYearSpinner.setOnLongPressUpdateInterval(100);

		final Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);

		mCurrentDate.setTimeInMillis(getFixWeekTime(c.getTimeInMillis()));
		updateWeeks();
		updateSpinners();
		setTextSizeOfWheel(12);

	}

	/**
	 * Reaches the week spinner's private input field and wheel paint by reflection.
	 * setTextSize(float) on the EditText takes sp; the resulting pixel size is read back and given
	 * to the paint so the scrolling labels match the centre text. Only the week spinner changes,
	 * and reflection errors are printed and ignored.
	 */
	public void setTextSizeOfWheel(float textSize) {
		try {
			Class<?> NumberPickerClass = Class
					.forName("net.simonvt.numberpicker.NumberPicker");
			Field mInputText = NumberPickerClass.getDeclaredField("mInputText");
			mInputText.setAccessible(true);
			EditText mInputTextValue = (EditText) mInputText.get(mWeekSpinner);
			mInputTextValue.setTextSize(textSize);
			int textSize1 = (int) mInputTextValue.getTextSize();

			Field selectorWheelPaintField = NumberPickerClass
					.getDeclaredField("mSelectorWheelPaint");
			selectorWheelPaintField.setAccessible(true);
			((Paint) selectorWheelPaintField.get(mWeekSpinner))
					.setTextSize(textSize1);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog's own year, month and day are ignored; the tracked years and week are reported
	 * with that week's range from rangs.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		if (mListener != null) {
			mListener.DateSet(datePicker, years, week,
					rangs[week - 1].daystart, rangs[week - 1].dayend);
		}
	}

	public void show() {
		dialog.show();
	}

	/**
	 * Week spinner values are 0-based indexes into the full week list. Wrapping from the last week
	 * to the first moves to the next year, and from the first to the last moves back, unless the
	 * year is already maxyear or minyear. Example: going back from week 1 leaves week at the old
	 * year's length, so updateWeeks sees lastweek and selects the previous year's last week.
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

		// Clears keyboard focus from either number input before the values move.
		updateInputState();

		if (picker == mWeekSpinner) {
			week = (newVal + 1);
			if (oldVal == weeks.length - 1 && newVal == 0
					&& years != maxyear) {
				mCurrentDate.set(Calendar.YEAR, years + 1);
			}else if(oldVal == 0 && newVal == weeks.length - 1 && years!=minyear){
				mCurrentDate.set(Calendar.YEAR, years - 1);
			}
		} else if (picker == mYearSpinner) {
			mCurrentDate.set(Calendar.YEAR, newVal);
		} else {
			throw new IllegalArgumentException();
		}
		updateWeeks();
		updateSpinners();

	}

	/**
	 * The first call, with mCurrentLocale and mCurrentDate still null, creates the calendar; a
	 * later call with an equal locale does nothing.
	 */
	private void setCurrentLocale(Locale locale) {
		if (locale.equals(mCurrentLocale)) {
			return;
		}
		mCurrentLocale = locale;
		mCurrentDate = getCalendarForLocale(mCurrentDate, locale);
	}

	/**
	 * Keeps the same instant when switching locale; a null calendar yields a fresh one at the
	 * current time.
	 */
	private Calendar getCalendarForLocale(Calendar oldCalendar, Locale locale) {
		if (oldCalendar == null) {
			return Calendar.getInstance(locale);
		} else {
			final long currentTimeMillis = oldCalendar.getTimeInMillis();
			final Calendar newCalendar = Calendar.getInstance(locale);
			newCalendar.setTimeInMillis(currentTimeMillis);
			return newCalendar;
		}
	}

	/**
	 * Updates the state of the input controls since a spinner may have changed.
	 */
	private void updateInputState() {
		InputMethodManager inputMethodManager = (InputMethodManager) datePicker
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			if (inputMethodManager.isActive(mYearSpinnerInput)) {
				mYearSpinnerInput.clearFocus();
				inputMethodManager.hideSoftInputFromWindow(
						datePicker.getWindowToken(), 0);
			} else if (inputMethodManager.isActive(mWeekSpinnerInput)) {
				mWeekSpinnerInput.clearFocus();
				inputMethodManager.hideSoftInputFromWindow(
						datePicker.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Updates the spinners with the current data.
	 */
	private void updateSpinners() {

		// Spinner values are 0-based week indexes. The title joins the year, the localized year
		// suffix and the week label, so week must lie between 1 and weeks.length.
		mWeekSpinner.setValue(week - 1);
		mYearSpinner.setValue(years);
		mWeekSpinner.invalidate();
		dialog.setTitle(years + datePicker.getContext().getString(R.string.year) + " " + weeks[week - 1]);
	}

	/**
	 * Rebuilds labels and ranges only when mCurrentDate's year differs from years, but always
	 * recomputes the week spinner bounds afterwards.
	 */
	private void updateWeeks() {

		if (this.years != mCurrentDate.get(Calendar.YEAR)) {
			this.years = mCurrentDate.get(Calendar.YEAR);
			final int currentday = mCurrentDate.get(Calendar.DAY_OF_YEAR);
			int MaxDayOfYear = mCurrentDate.getActualMaximum(Calendar.DAY_OF_YEAR);
			// Remembers whether the old year's last week was selected, so switching years keeps
			// the selection on the last week.
			boolean lastweek = false;
			if(weeks!=null){
				if(week==weeks.length){
					lastweek = true;
				}
			}

			// getWeeks steps through the year like the loop below, so the arrays fit every
			// iteration.
			int weeks = this.getWeeks();

			this.weeks = new String[weeks];

			rangs = new DayRange[weeks];

			int index = 0;

			// Scanning moves mCurrentDate's day of year; it is restored after the loop.
			mCurrentDate.set(Calendar.DAY_OF_YEAR, 1);
			int dofweek = mCurrentDate.get(Calendar.DAY_OF_WEEK);
			for (int m = 1; m <= MaxDayOfYear; m++) {
				DayRange dt = new DayRange();
				dt.year = this.years;
				dt.daystart = m;

				int weektoadd = 0;
				final String start;
				String end;
				// last day of the year that still counts for this week
				int lastday;

				if (dofweek == 2) {
					mCurrentDate.set(Calendar.DAY_OF_YEAR, m );
					start = String.format("%02d",(mCurrentDate.get(Calendar.MONTH) + 1)) + "-"
							+ String.format("%02d",(mCurrentDate.get(Calendar.DAY_OF_MONTH)));
				} else { // the first week starts in the previous year
					// Jan 1 isn't a Monday: weekfirstday is the day of year of the first Sunday,
					// and the Monday before Jan 1 is the previous year's last day minus (6 -
					// weekfirstday). Example: a Thursday gives weektoadd 4 and weekfirstday 4, so
					// the label starts two days before the previous year's end, December 29.
					if (dofweek == 1) {
						weektoadd = (2 - dofweek);
					} else {
						weektoadd = (7 - dofweek + 2);
					}
					
					int weekfirstday = m + weektoadd - 1;
					Calendar ca = Calendar.getInstance();
					ca.set(Calendar.YEAR, this.years - 1);
					int dof = ca.getActualMaximum(Calendar.DAY_OF_YEAR) - (6 - weekfirstday);
					ca.set(Calendar.DAY_OF_YEAR, dof);
					start = String.format("%02d",(ca.get(Calendar.MONTH) + 1)) + "-"
							+ String.format("%02d", ca.get(Calendar.DAY_OF_MONTH));
				}

				// A Monday week ends on Sunday m + 6. When the next full week would overrun the
				// year, lastday stretches to the year's last day so trailing days still select
				// this week and the loop ends; dayend and the label stay at the Sunday.
				if (dofweek == 2) {
					m = m + 6;
					if (m + 7 > MaxDayOfYear) {
						lastday = MaxDayOfYear;
					} else {
						lastday = m;
					}
				} else {
					if (dofweek == 1) {
						weektoadd = (2 - dofweek);
					} else {
						weektoadd = (7 - dofweek + 2);
					}
					m = m + weektoadd - 1;
					lastday = m;
					// After the first partial week every week starts on a Monday.
					dofweek = 2;
				}
				dt.dayend = m;

				mCurrentDate.set(Calendar.DAY_OF_YEAR, m);
				end = String.format("%02d",(mCurrentDate.get(Calendar.MONTH) + 1)) + "-"
						+ String.format("%02d",(mCurrentDate.get(Calendar.DAY_OF_MONTH)));
				index++;
				rangs[index - 1] = dt;
				this.weeks[index - 1] = datePicker.getContext().getString(R.string.weekindex, index)
						+ "(" + start + "~" + end + ")";
				// Only the first build auto-selects: the first week whose lastday reaches the
				// current day.
				if (lastday >= currentday && !first) {
					this.week = index;
					this.first = true;
				}
				// Resumes after lastday; the loop's m++ moves to the next Monday or ends the loop
				// when lastday is the year's last day.
				m = lastday;

			}
			// Restores the day of year; a new year with fewer weeks clamps the selection to its
			// last week.
			mCurrentDate.set(Calendar.DAY_OF_YEAR, currentday);
			if (this.week > index) {
				this.week = index;
			}
			if(lastweek==true){
				this.week = index;
			}

		}
		// Labels are cleared before the bounds change and set again below, sliced to the new
		// range, since the picker indexes them by value minus min value.
		mWeekSpinner.setDisplayedValues(null);
		
		// Between the limit years all weeks are offered and the wheel wraps, which lets
		// onValueChange see a crossing into the neighbouring year.
		if (this.years != minyear && this.years != maxyear) {
			mWeekSpinner.setMinValue(0);
			mWeekSpinner.setMaxValue(weeks.length - 1);
			mWeekSpinner.setWrapSelectorWheel(true);
		} else {
			// In maxyear the bounds tighten only when the selection is on the last week or at or
			// past maxweek: week is pulled back to maxweek and wrapping stops. Example: with
			// maxweek 20, choosing week 25 sets week to 20 and the max value to 19.
			if(( week == weeks.length ||(maxweek!=-1 &&maxweek<=week)) && this.years == maxyear){
				mWeekSpinner.setMinValue(0);
				if(maxweek != -1 && maxweek <= week){
					this.week = maxweek;
					mWeekSpinner.setMaxValue(maxweek - 1);
				}else{
					mWeekSpinner.setMaxValue(weeks.length - 1);
				}
				mWeekSpinner.setWrapSelectorWheel(false);
			}else if(( week == 1 || ( 1 < minweek && minweek>=week)) && this.years == minyear ){
				if(1 < minweek && week<=minweek){
					this.week = minweek;
					mWeekSpinner.setMinValue(minweek - 1);
				}else{
					mWeekSpinner.setMinValue(0);
				}
				mWeekSpinner.setMaxValue(weeks.length - 1);
				mWeekSpinner.setWrapSelectorWheel(false);
			}else{
				mWeekSpinner.setMinValue(0);
				mWeekSpinner.setMaxValue(weeks.length - 1);
				mWeekSpinner.setWrapSelectorWheel(true);
			}
			
		}

		// Labels for min to max value inclusive; min 19 and max 51 take weeks[19] to weeks[51].
		String v[] = copyOfRange(weeks, mWeekSpinner.getMinValue(), mWeekSpinner.getMaxValue() + 1);

		mWeekSpinner.setDisplayedValues(v);
		// The year spinner never wraps, so year changes stop at the limits.
		mYearSpinner.setMinValue(minyear);
		mYearSpinner.setMaxValue(maxyear);
		mYearSpinner.setWrapSelectorWheel(false);
	}

	/**
	 * Pulls the current year down to the limit if needed and stores the limit's 1-based week in
	 * that year; the rebuild runs only if the year changed, but the week bounds are always
	 * recomputed.
	 */
	private void setMaxDate(Calendar calendar) {
		
		this.maxyear = calendar.get(Calendar.YEAR);
		
		if(maxyear < mCurrentDate.get(Calendar.YEAR)){
			mCurrentDate.set(Calendar.YEAR, maxyear);
		}
		
		maxweek = this.getWeekIndex(calendar);
		updateWeeks();
		updateSpinners();

	}
	/**
	 * Mirror of setMaxDate for the lower limit.
	 */
	private void setMinDate(Calendar calendar) {
		
		this.minyear = calendar.get(Calendar.YEAR);
		
		if(minyear > mCurrentDate.get(Calendar.YEAR)){
			mCurrentDate.set(Calendar.YEAR, minyear);
		}
		
		minweek = this.getWeekIndex(calendar);
		
		updateWeeks();
		updateSpinners();
		
	}


	/**
	 * Counts the weeks of mCurrentDate's year with the same stepping as updateWeeks: an optional
	 * partial first week ending on the first Sunday, then Monday weeks, the last absorbing
	 * trailing days. Example: a 365-day year starting on a Monday gives 52 weeks, the last
	 * covering days 358 to 365.
	 */
	private int getWeeks() {
		final int MaxDayOfYear = mCurrentDate
				.getActualMaximum(Calendar.DAY_OF_YEAR);
		final int currentday = mCurrentDate.get(Calendar.DAY_OF_YEAR);

		int index = 0;

		mCurrentDate.set(Calendar.DAY_OF_YEAR, 1);
		int dofweek = mCurrentDate.get(Calendar.DAY_OF_WEEK);
		for (int m = 1; m <= MaxDayOfYear; m++) {
			index++;
			if (dofweek == 2) {
				m = m + 6;
				if (m + 7 > MaxDayOfYear) {
					m = MaxDayOfYear;
				}
			} else {
				int weektoadd = 0;
				if (dofweek == 1) {
					weektoadd = (2 - dofweek);
				} else {
					weektoadd = (7 - dofweek + 2);
				}
				m = m + weektoadd - 1;
				dofweek = 2;
			}
		}
		int weeks = index;

		mCurrentDate.set(Calendar.DAY_OF_YEAR, currentday);

		return weeks;
	}

	/**
	 * Returns the 1-based week holding date's day of year, stopping at the first week whose end
	 * reaches it, and leaves date set to day 1 of its year. Example: Jan 1 a Thursday and day 10:
	 * days 1 to 4 are week 1 and days 5 to 11 week 2, so 2.
	 */
	private int getWeekIndex(Calendar date) {

		final int MaxDayOfYear = date
				.getActualMaximum(Calendar.DAY_OF_YEAR);
		final int currentday = date.get(Calendar.DAY_OF_YEAR);

		int index = 0;

		date.set(Calendar.DAY_OF_YEAR, 1);
		int dofweek = date.get(Calendar.DAY_OF_WEEK);
		for (int m = 1; m <= MaxDayOfYear; m++) {
			index++;
			if (dofweek == 2) {
				if (m + 6 >= currentday) {
					break;
				} else {
					dofweek = 2;
					m = m + 6;
				}
			} else {
				int weektoadd = 0;
				if (dofweek == 1) {
					weektoadd = (2 - dofweek);
				} else {
					weektoadd = (7 - dofweek + 2);
				}
				
				if (m + weektoadd - 1 >= currentday) {
					break;
				} else {
					dofweek = 2;
					m = m + weektoadd - 1;
				}
			}

		}

		return index;

	}

	/**
	 * Copies the range [start, end) of the array; positions past the end of
	 * the original are left null.
	 * 
	 * @param original
	 * @param start
	 * @param end
	 * @return
	 */
	public static <T> T[] copyOfRange(T[] original, int start, int end) {
		final int originalLength = original.length;
		if (start > end) {
			throw new IllegalArgumentException();
		}
		if (start < 0 || start > originalLength) {
			throw new ArrayIndexOutOfBoundsException();
		}
		// The result length is end - start even past the original; length 3, start 1, end 5 gives
		// 4 slots with 2 copied.
		final int resultLength = end - start;
		final int copyLength = Math.min(resultLength, originalLength - start);
		// Created with original's component type so the cast matches the array's real runtime
		// type.
		@SuppressWarnings("unchecked")
		final T[] result = (T[]) Array.newInstance(original.getClass()
				.getComponentType(), resultLength);
		System.arraycopy(original, start, result, 0, copyLength);
		return result;
	}

}
