/*
 * Working replacement for android-timepicker (net.simonvt.timepicker): 24-hour hour and minute
 * wheels (net.simonvt.numberpicker), each kept within the bounds set on it; a change is reported to
 * the time-changed listener.
 */
package net.simonvt.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import net.simonvt.numberpicker.NumberPicker;
import net.simonvt.numberpicker.R;

import java.util.Locale;

/**
 * Shows hours 0 to 23 only; there is no 12-hour mode or AM/PM control as in Android's TimePicker.
 */
public class TimePicker extends FrameLayout {

	public interface OnTimeChangedListener {
		void onTimeChanged(TimePicker view, int hourOfDay, int minute);
	}

	private final NumberPicker mHourSpinner;
	private final NumberPicker mMinuteSpinner;
	private OnTimeChangedListener mOnTimeChangedListener;

	public TimePicker(Context context) {
		this(context, null);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.libs_np_time_picker, this, true);
		mHourSpinner = (NumberPicker) findViewById(R.id.hour);
		mMinuteSpinner = (NumberPicker) findViewById(R.id.minute);
		NumberPicker.Formatter twoDigits = new NumberPicker.Formatter() {

			@Override
			public String format(int value) {
				return String.format(Locale.US, "%02d", value);
			}
		};
		mHourSpinner.setFormatter(twoDigits);
		mMinuteSpinner.setFormatter(twoDigits);
		mHourSpinner.setMinValue(0);
		mHourSpinner.setMaxValue(23);
		mMinuteSpinner.setMinValue(0);
		mMinuteSpinner.setMaxValue(59);
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				onTimeChanged();
			}
		};
		mHourSpinner.setOnValueChangedListener(listener);
		mMinuteSpinner.setOnValueChangedListener(listener);
	}

	public void setOnTimeChangedListener(OnTimeChangedListener listener) {
		mOnTimeChangedListener = listener;
	}

	/**
	 * Unlike Android's TimePicker, setting the hour or minute here does not call the time-changed
	 * listener, because NumberPicker.setValue does not report changes.
	 */
	public void setCurrentHour(int hour) {
		mHourSpinner.setValue(hour);
	}

	public void setCurrentMinute(int minute) {
		mMinuteSpinner.setValue(minute);
	}

	public int getCurrentHour() {
		return mHourSpinner.getValue();
	}

	public int getCurrentMinute() {
		return mMinuteSpinner.getValue();
	}

	public void setMinHour(int hour) {
		setRange(mHourSpinner, hour, mHourSpinner.getMaxValue());
	}

	public void setMaxHour(int hour) {
		setRange(mHourSpinner, mHourSpinner.getMinValue(), hour);
	}

	public void setMinMinute(int minute) {
		setRange(mMinuteSpinner, minute, mMinuteSpinner.getMaxValue());
	}

	public void setMaxMinute(int minute) {
		setRange(mMinuteSpinner, mMinuteSpinner.getMinValue(), minute);
	}

	private void setRange(NumberPicker picker, int min, int max) {
		int value = picker.getValue();
		picker.setMinValue(min);
		picker.setMaxValue(Math.max(min, max));
		picker.setWrapSelectorWheel(false);
		int clamped = Math.max(picker.getMinValue(), Math.min(picker.getMaxValue(), value));
		picker.setValue(clamped);
		if (clamped != value) {
			onTimeChanged();
		}
	}

	private void onTimeChanged() {
		if (mOnTimeChangedListener != null) {
			mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute());
		}
	}
}
