package com.garbenor.waiqing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Hour and minute wheels (24 hours). The hours before the minimum hour can't be chosen, nor the
 * minutes before the minimum minute while the minimum hour is chosen. A change of the time is
 * told to the OnTimeChangedListener twice: when a wheel's value changes and again once the change
 * has been applied (posted), with the time then chosen.
 */
public class TimeChooseView extends LinearLayout {

	public interface OnTimeChangedListener {
		public void onTimeChanged(TimeChooseView view, int hourOfDay, int minute);
	}

	private final NumberPicker			mHourPicker;
	private final NumberPicker			mMinutePicker;
	private int							mMinHour;
	private int							mMinMinute;
	private OnTimeChangedListener		mListener;

	public TimeChooseView(Context context) {
		this(context, null);
	}

	public TimeChooseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		mHourPicker = createPicker(context, 23);
		mMinutePicker = createPicker(context, 59);
		addView(mHourPicker);
		TextView tv = new TextView(context);
		tv.setText(":");
		tv.setPadding(20, 0, 20, 0);
		addView(tv);
		addView(mMinutePicker);
		NumberPicker.OnValueChangeListener l = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (picker == mHourPicker) {
					updateMinuteRange();
				}
				notifyTimeChanged();
			}
		};
		mHourPicker.setOnValueChangedListener(l);
		mMinutePicker.setOnValueChangedListener(l);
	}

	private static NumberPicker createPicker(Context context, int max) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		picker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return value < 10 ? "0" + value : String.valueOf(value);
			}
		});
		picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		return picker;
	}

	public void setOnTimeChangedListener(OnTimeChangedListener listener) {
		mListener = listener;
	}

	public void setCurrentHour(int hour) {
		mHourPicker.setValue(Math.max(hour, mHourPicker.getMinValue()));
		updateMinuteRange();
	}

	public void setCurrentMinute(int minute) {
		mMinutePicker.setValue(Math.max(minute, mMinutePicker.getMinValue()));
	}

	public int getCurrentHour() {
		return mHourPicker.getValue();
	}

	public int getCurrentMinute() {
		return mMinutePicker.getValue();
	}

	public void setMinHour(int hour) {
		mMinHour = hour;
		int value = Math.max(mHourPicker.getValue(), hour);
		mHourPicker.setMinValue(hour);
		mHourPicker.setValue(value);
		updateMinuteRange();
	}

	public void setMinMinute(int minute) {
		mMinMinute = minute;
		updateMinuteRange();
	}

	private void updateMinuteRange() {
		int min = mHourPicker.getValue() <= mMinHour ? mMinMinute : 0;
		int value = Math.max(mMinutePicker.getValue(), min);
		mMinutePicker.setMinValue(min);
		mMinutePicker.setValue(value);
	}

	private void notifyTimeChanged() {
		if (mListener == null) {
			return;
		}
		mListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute());
		post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onTimeChanged(TimeChooseView.this, getCurrentHour(), getCurrentMinute());
				}
			}
		});
	}
}
