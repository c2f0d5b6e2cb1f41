/*
 * Each day's checked state lives in one array indexed 0 (Monday) to 6 (Sunday), and updateDay
 * repaints a cell from that array, so every change to the array must be followed by updateDay for
 * that index. Day numbers used outside this class run 1 to 7: addAll subtracts one and getChecked
 * adds one.
 */
package com.garbenor.waiqing.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The seven days of the week (Monday first) as toggles. addAll checks the days given by number
 * (1 Monday ... 7 Sunday); a tap toggles a day and tells the OnSelectedChangeListener (position 0
 * for Monday).
 */
public class CalendarWeekView extends LinearLayout {

	public interface OnSelectedChangeListener {
		public void onChecked(View v, int position, boolean checked);
	}

	private static final String[] WEEK_DAYS = {"一", "二", "三", "四", "五", "六", "日"};

	/**
	 * Both arrays share the index order of WEEK_DAYS, so index 3 is Thursday in all three.
	 */
	private final TextView[]		mDays = new TextView[7];
	private final boolean[]			mChecked = new boolean[7];
	private OnSelectedChangeListener mListener;

	public CalendarWeekView(Context context) {
		this(context, null);
	}

	public CalendarWeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		int size = SystemUtils.dipToPixel(context, 34);
		for (int i = 0; i < 7; i++) {
			// Copied into a final local so each click listener keeps its own cell index.
			final int position = i;
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			tv.setText(WEEK_DAYS[i]);
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mChecked[position] = !mChecked[position];
					updateDay(position);
					// Only taps reach the listener; addAll checks days without telling it.
					if (mListener != null) {
						mListener.onChecked(v, position, mChecked[position]);
					}
				}
			});
			LinearLayout cell = new LinearLayout(context);
			cell.setGravity(Gravity.CENTER);
			// The text view is a fixed square inside a wider cell, so the checked background draws
			// as a circle rather than a stretched oval.
			cell.addView(tv, new LinearLayout.LayoutParams(size, size));
			addView(cell, new LinearLayout.LayoutParams(0, SystemUtils.dipToPixel(context, 44), 1));
			mDays[i] = tv;
			// Paints the unchecked look at start, since every entry of mChecked begins false.
			updateDay(i);
		}
	}

	public void setOnSelectedChangeListener(OnSelectedChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Checks the days of the week given (1 Monday ... 7 Sunday); null checks none more.
	 */
	public void addAll(List<Integer> days) {
		if (days == null) {
			return;
		}
		for (Integer day : days) {
			// Null entries and out-of-range numbers such as 0 or 8 are skipped, and duplicates
			// only set the same entry again; for example [1, 7] checks index 0 (Monday) and index
			// 6 (Sunday).
			if (day != null && day >= 1 && day <= 7) {
				mChecked[day - 1] = true;
				updateDay(day - 1);
			}
		}
	}

	/**
	 * The days of the week checked (1 Monday ... 7 Sunday).
	 */
	public List<Integer> getChecked() {
		List<Integer> days = new ArrayList<Integer>();
		for (int i = 0; i < 7; i++) {
			if (mChecked[i]) {
				days.add(i + 1);
			}
		}
		return days;
	}

	private void updateDay(int position) {
		TextView tv = mDays[position];
		if (mChecked[position]) {
			// A new drawable is built on every check, so no background is shared between cells.
			GradientDrawable d = new GradientDrawable();
			d.setShape(GradientDrawable.OVAL);
			d.setColor(0xFF418BCA);
			tv.setBackground(d);
			tv.setTextColor(0xFFFFFFFF);
		} else {
			tv.setBackground(null);
			tv.setTextColor(0xFF333333);
		}
	}
}
