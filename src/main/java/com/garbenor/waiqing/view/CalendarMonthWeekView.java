package com.garbenor.waiqing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A month calendar under a row of weekday names (Monday first). Tapping a day chooses it; a
 * sideways fling goes to the next or previous month (choosing the same day of the month, or the
 * nearest one allowed). Every choice, also setCurrentTime, is told to the OnTimeChooseListeners.
 * Days before the minimum time can't be chosen. A date text view, when set, shows the month.
 */
public class CalendarMonthWeekView extends LinearLayout implements MonthView.OnDayClickListener {

	public interface OnTimeChooseListener {
		public void onTimeChoosed(long time);
	}

	private static final String[] WEEK_DAYS = {"一", "二", "三", "四", "五", "六", "日"};

	private final MonthView					mMonthView;
	private final List<OnTimeChooseListener> mListeners = new ArrayList<OnTimeChooseListener>();
	private final GestureDetector			mGestureDetector;
	private long							mCurrentTime;
	private long							mMinTime;
	private TextView						mTextViewDate;

	public CalendarMonthWeekView(Context context) {
		this(context, null);
	}

	public CalendarMonthWeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LinearLayout head = new LinearLayout(context);
		head.setOrientation(HORIZONTAL);
		for (String day : WEEK_DAYS) {
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(0xFF999999);
			tv.setText(day);
			head.addView(tv, new LinearLayout.LayoutParams(0, SystemUtils.dipToPixel(context, 30), 1));
		}
		addView(head, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mMonthView = new MonthView(context);
		mMonthView.setOnDayClickListener(this);
		addView(mMonthView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) > Math.abs(velocityY) * 2) {
					changeMonth(velocityX < 0 ? 1 : -1);
					return true;
				}
				return false;
			}
		});
		mCurrentTime = XApplication.getFixSystemTime();
		mMonthView.show(mCurrentTime);
	}

	public void addOnTimeChooseListener(OnTimeChooseListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void addOnDayViewUpdater(MonthView.OnDayViewUpdater updater) {
		mMonthView.addOnDayViewUpdater(updater);
		mMonthView.updateDayViews();
	}

	public void setDateTextView(TextView tv) {
		mTextViewDate = tv;
		updateDateText();
	}

	/**
	 * Days before the day of minTime can't be chosen (0: none).
	 */
	public void setMinTime(long minTime) {
		mMinTime = minTime;
		mMonthView.setMinTime(minTime);
		mMonthView.updateDayViews();
	}

	public long getCurrentTime() {
		return mCurrentTime;
	}

	/**
	 * Chooses the day of time (shows its month) and tells the listeners.
	 */
	public void setCurrentTime(long time) {
		mCurrentTime = time;
		mMonthView.show(time);
		updateDateText();
		for (OnTimeChooseListener l : new ArrayList<OnTimeChooseListener>(mListeners)) {
			l.onTimeChoosed(time);
		}
	}

	/**
	 * Updates every day of the month shown (the day view updaters run again).
	 */
	public void updateMonthView() {
		mMonthView.updateDayViews();
	}

	@Override
	public void onDayClicked(long time) {
		setCurrentTime(time);
	}

	private void changeMonth(int months) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mCurrentTime);
		int day = c.get(Calendar.DAY_OF_MONTH);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, months);
		c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		long time = c.getTimeInMillis();
		if (mMinTime > 0 && MonthView.dayStart(time) < MonthView.dayStart(mMinTime)) {
			Calendar min = Calendar.getInstance();
			min.setTimeInMillis(mMinTime);
			if (min.get(Calendar.YEAR) * 12 + min.get(Calendar.MONTH) > c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH)) {
				return;
			}
			time = mMinTime;
		}
		setCurrentTime(time);
	}

	private void updateDateText() {
		if (mTextViewDate != null) {
			mTextViewDate.setText(new SimpleDateFormat("yyyy年M月", Locale.CHINA).format(new Date(mCurrentTime)));
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// keeps the rest of a gesture that starts between the days, for the fling
		return true;
	}
}
