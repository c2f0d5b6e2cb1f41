package com.garbenor.waiqing.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The days of one month in weeks from Monday to Sunday (a row per week). Each day is a cell with
 * its number (R.id.tvDay) and a dot (R.id.ivDot, hidden unless an OnDayViewUpdater shows it). The chosen day is
 * marked, days of other months and days before the minimum time are grey and can't be chosen.
 */
public class MonthView extends LinearLayout {

	/**
	 * Updates the cell of a day (time: the day's start) each time the month is shown or updated.
	 */
	public interface OnDayViewUpdater {
		public void onUpdateDayView(long time, View view);
	}

	interface OnDayClickListener {
		public void onDayClicked(long time);
	}

	private long					mMonthTime;
	private long					mSelectedTime;
	private long					mMinTime;
	private final List<OnDayViewUpdater> mUpdaters = new ArrayList<OnDayViewUpdater>();
	private OnDayClickListener		mOnDayClickListener;
	private final List<View>		mDayViews = new ArrayList<View>();
	private final List<Long>		mDayTimes = new ArrayList<Long>();

	public MonthView(Context context) {
		this(context, null);
	}

	public MonthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	void setOnDayClickListener(OnDayClickListener l) {
		mOnDayClickListener = l;
	}

	void addOnDayViewUpdater(OnDayViewUpdater updater) {
		if (!mUpdaters.contains(updater)) {
			mUpdaters.add(updater);
		}
	}

	void setMinTime(long minTime) {
		mMinTime = minTime <= 0 ? 0 : dayStart(minTime);
	}

	/**
	 * Shows the month of time with the day of time chosen.
	 */
	void show(long time) {
		mSelectedTime = dayStart(time);
		if (mDayViews.isEmpty() || !DateUtils.isInSameMonth(mMonthTime, time)) {
			mMonthTime = DateUtils.getMonthFirstDay(time);
			build();
		}
		updateDayViews();
	}

	private void build() {
		removeAllViews();
		mDayViews.clear();
		mDayTimes.clear();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mMonthTime);
		int back = (c.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
		c.add(Calendar.DAY_OF_YEAR, -back);
		int month = monthOf(mMonthTime);
		do {
			LinearLayout week = new LinearLayout(getContext());
			week.setOrientation(HORIZONTAL);
			for (int i = 0; i < 7; i++) {
				final long dayTime = c.getTimeInMillis();
				View cell = createDayView(c.get(Calendar.DAY_OF_MONTH));
				cell.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isChoosable(dayTime) && mOnDayClickListener != null) {
							mOnDayClickListener.onDayClicked(dayTime);
						}
					}
				});
				week.addView(cell, new LinearLayout.LayoutParams(0, SystemUtils.dipToPixel(getContext(), 44), 1));
				mDayViews.add(cell);
				mDayTimes.add(dayTime);
				c.add(Calendar.DAY_OF_YEAR, 1);
			}
			addView(week, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		} while (monthOf(c.getTimeInMillis()) == month);
	}

	private View createDayView(int day) {
		FrameLayout cell = new FrameLayout(getContext());
		TextView tv = new TextView(getContext());
		tv.setId(R.id.tvDay);
		tv.setGravity(Gravity.CENTER);
		tv.setText(String.valueOf(day));
		int size = SystemUtils.dipToPixel(getContext(), 34);
		cell.addView(tv, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
		View dot = new View(getContext());
		dot.setId(R.id.ivDot);
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setColor(0xFFF5A623);
		dot.setBackground(d);
		dot.setVisibility(View.GONE);
		int dotSize = SystemUtils.dipToPixel(getContext(), 5);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		lp.bottomMargin = SystemUtils.dipToPixel(getContext(), 2);
		cell.addView(dot, lp);
		return cell;
	}

	private boolean isChoosable(long dayTime) {
		return monthOf(dayTime) == monthOf(mMonthTime) && dayTime >= mMinTime;
	}

	/**
	 * Marks the chosen day and asks the updaters to update every day of the month.
	 */
	void updateDayViews() {
		for (int i = 0; i < mDayViews.size(); i++) {
			View cell = mDayViews.get(i);
			long dayTime = mDayTimes.get(i);
			TextView tv = (TextView) cell.findViewById(R.id.tvDay);
			boolean selected = dayTime == mSelectedTime;
			if (selected) {
				GradientDrawable d = new GradientDrawable();
				d.setShape(GradientDrawable.OVAL);
				d.setColor(0xFF418BCA);
				tv.setBackground(d);
				tv.setTextColor(0xFFFFFFFF);
			} else {
				tv.setBackground(null);
				tv.setTextColor(!isChoosable(dayTime) ? 0xFFCCCCCC 
						: DateUtils.isToday(dayTime) ? 0xFF418BCA : 0xFF333333);
			}
			if (monthOf(dayTime) == monthOf(mMonthTime)) {
				for (OnDayViewUpdater u : mUpdaters) {
					u.onUpdateDayView(dayTime, cell);
				}
			}
		}
	}

	private static int monthOf(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
	}

	static long dayStart(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
