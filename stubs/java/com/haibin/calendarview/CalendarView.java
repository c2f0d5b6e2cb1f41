/*
 * Working replacement for CalendarView (com.haibin.calendarview): a month grid (weeks from
 * Sunday) or, when its CalendarLayout shrinks it, the week of the selected day. A tap selects a day
 * unless the intercept listener refuses it; a horizontal swipe moves by a month (or a week).
 * Marked days show their mark colour and text.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws a row of weekday names over the days from shownDays: 42 days from the Sunday on or before
 * the first of mMonth, or the seven days of the selected day's week. Taps map a point to a cell
 * through dayAt, and flings call page.
 */
public class CalendarView extends View {

	/**
	 * Nothing here calls onCalendarOutOfRange, because this stub sets no date range, unlike the
	 * library, which reports taps on days outside its range.
	 */
	public interface OnCalendarSelectListener {
		void onCalendarOutOfRange(Calendar calendar);

		void onCalendarSelect(Calendar calendar, boolean isClick);
	}

	public interface OnCalendarInterceptListener {
		boolean onCalendarIntercept(Calendar calendar);

		void onCalendarInterceptClick(Calendar calendar, boolean isClick);
	}

	public interface OnMonthChangeListener {
		void onMonthChange(int year, int month);
	}

	public interface OnWeekChangeListener {
		void onWeekChange(List<Calendar> weekCalendars);
	}

	public interface OnViewChangeListener {
		void onViewChange(boolean isMonthView);
	}

	private static final String[] WEEK_NAMES = { "日", "一", "二", "三", "四", "五", "六" };

	private final Map<String, Calendar> mSchemes = new HashMap<String, Calendar>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector mGestureDetector;
	private final float mDensity;
	private Calendar mSelected;
	/** The first day shown in the first row of the grid. */
	private java.util.Calendar mMonth = java.util.Calendar.getInstance();
	private boolean mWeekMode;
	private OnCalendarSelectListener mSelectListener;
	private OnCalendarInterceptListener mInterceptListener;
	private OnMonthChangeListener mMonthChangeListener;
	private OnWeekChangeListener mWeekChangeListener;
	private OnViewChangeListener mViewChangeListener;

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mSelected = Calendar.of(java.util.Calendar.getInstance());
		setMonth(mSelected.getYear(), mSelected.getMonth());
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Calendar day = dayAt(e.getX(), e.getY());
				if (day != null) {
					click(day);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (e1 != null && Math.abs(vx) > Math.abs(vy)) {
					// Paging happens at once on a fling, where the library swipes between months
					// in an animated pager.
					page(vx < 0 ? 1 : -1);
					return true;
				}
				return false;
			}
		});
	}

	public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
		mSelectListener = listener;
	}

	public void setOnCalendarInterceptListener(OnCalendarInterceptListener listener) {
		mInterceptListener = listener;
	}

	public void setOnMonthChangeListener(OnMonthChangeListener listener) {
		mMonthChangeListener = listener;
	}

	public void setOnWeekChangeListener(OnWeekChangeListener listener) {
		mWeekChangeListener = listener;
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		mViewChangeListener = listener;
	}

	public Calendar getSelectedCalendar() {
		return mSelected;
	}

	/** Selects the day (month counted from 1) and shows its month. */
	public void scrollToCalendar(int year, int month, int day) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day);
		mSelected = Calendar.of(c);
		showSelected();
	}

	/** Adds marks, keyed by the day's text form. */
	public void addSchemeDate(Map<String, Calendar> schemes) {
		mSchemes.putAll(schemes);
		invalidate();
	}

	void setWeekMode(boolean weekMode) {
		mWeekMode = weekMode;
		if (mViewChangeListener != null) {
			mViewChangeListener.onViewChange(!weekMode);
		}
		showSelected();
		requestLayout();
	}

	private void click(Calendar day) {
		Calendar marked = mSchemes.get(day.toString());
		Calendar shown = marked != null ? marked : day;
		if (mInterceptListener != null && mInterceptListener.onCalendarIntercept(shown)) {
			mInterceptListener.onCalendarInterceptClick(shown, true);
			return;
		}
		mSelected = shown;
		showSelected();
		if (mSelectListener != null) {
			mSelectListener.onCalendarSelect(shown, true);
		}
	}

	private void showSelected() {
		int oldYear = mMonth.get(java.util.Calendar.YEAR), oldMonth = mMonth.get(java.util.Calendar.MONTH);
		setMonth(mSelected.getYear(), mSelected.getMonth());
		if (mMonth.get(java.util.Calendar.YEAR) != oldYear || mMonth.get(java.util.Calendar.MONTH) != oldMonth) {
			notifyMonthChange();
		}
		invalidate();
	}

	private void setMonth(int year, int month) {
		mMonth = java.util.Calendar.getInstance();
		mMonth.clear();
		mMonth.set(year, month - 1, 1);
	}

	private void page(int direction) {
		if (mWeekMode) {
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.setTimeInMillis(mSelected.getTimeInMillis());
			c.add(java.util.Calendar.DAY_OF_MONTH, 7 * direction);
			mSelected = Calendar.of(c);
			showSelected();
			if (mWeekChangeListener != null) {
				mWeekChangeListener.onWeekChange(shownDays());
			}
		} else {
			mMonth.add(java.util.Calendar.MONTH, direction);
			notifyMonthChange();
		}
		invalidate();
	}

	private void notifyMonthChange() {
		if (mMonthChangeListener != null) {
			mMonthChangeListener.onMonthChange(mMonth.get(java.util.Calendar.YEAR),
					mMonth.get(java.util.Calendar.MONTH) + 1);
		}
	}

	/** The days shown: six weeks from the Sunday before the month, or the selected day's week. */
	private List<Calendar> shownDays() {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(mWeekMode ? mSelected.getTimeInMillis() : mMonth.getTimeInMillis());
		c.add(java.util.Calendar.DAY_OF_MONTH, 1 - c.get(java.util.Calendar.DAY_OF_WEEK));
		List<Calendar> days = new ArrayList<Calendar>();
		for (int i = 0; i < (mWeekMode ? 7 : 42); i++) {
			days.add(Calendar.of(c));
			c.add(java.util.Calendar.DAY_OF_MONTH, 1);
		}
		return days;
	}

	private float headerHeight() {
		return 30 * mDensity;
	}

	private float cellHeight() {
		return 48 * mDensity;
	}

	private Calendar dayAt(float x, float y) {
		if (y < headerHeight() || getWidth() == 0) {
			return null;
		}
		int column = (int) (x * 7 / getWidth());
		int row = (int) ((y - headerHeight()) / cellHeight());
		int index = row * 7 + column;
		List<Calendar> days = shownDays();
		return column < 0 || column > 6 || index < 0 || index >= days.size() ? null : days.get(index);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int rows = mWeekMode ? 1 : 6;
		int height = (int) (headerHeight() + rows * cellHeight());
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellWidth = getWidth() / 7f;
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(13 * mDensity);
		mPaint.setColor(0xff999999);
		for (int i = 0; i < 7; i++) {
			canvas.drawText(WEEK_NAMES[i], cellWidth * (i + 0.5f), headerHeight() * 0.7f, mPaint);
		}
		int shownMonth = mMonth.get(java.util.Calendar.MONTH) + 1;
		List<Calendar> days = shownDays();
		for (int i = 0; i < days.size(); i++) {
			Calendar day = days.get(i);
			float cx = cellWidth * (i % 7 + 0.5f);
			float top = headerHeight() + cellHeight() * (i / 7);
			if (day.equals(mSelected)) {
				mPaint.setColor(0xff3587d9);
				canvas.drawCircle(cx, top + cellHeight() * 0.4f, cellHeight() * 0.32f, mPaint);
			}
			mPaint.setTextSize(15 * mDensity);
			mPaint.setColor(day.equals(mSelected) ? 0xffffffff
					: mWeekMode || day.getMonth() == shownMonth ? 0xff333333 : 0xffcccccc);
			canvas.drawText(String.valueOf(day.getDay()), cx, top + cellHeight() * 0.48f, mPaint);
			Calendar marked = mSchemes.get(day.toString());
			if (marked != null && marked.hasScheme()) {
				mPaint.setTextSize(9 * mDensity);
				mPaint.setColor(marked.getSchemeColor() != -1 ? marked.getSchemeColor() : 0xff999999);
				canvas.drawText(marked.getScheme(), cx, top + cellHeight() * 0.9f, mPaint);
			}
		}
	}
}
