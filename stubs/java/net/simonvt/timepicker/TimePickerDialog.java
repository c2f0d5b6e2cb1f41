/*
 * Working replacement for android-timepicker (net.simonvt.timepicker): a dialog holding a
 * TimePicker; its confirm button reports the time picked. The picker shows 24 hours.
 */
package net.simonvt.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnTimeSetListener {
		void onTimeSet(TimePicker view, int hourOfDay, int minute);
	}

	private final TimePicker mTimePicker;
	private final OnTimeSetListener mCallback;

	public TimePickerDialog(Context context, int theme, OnTimeSetListener callBack, int hourOfDay, int minute,
			boolean is24HourView) {
		super(context, theme);
		mCallback = callBack;
		setButton(BUTTON_POSITIVE, "确定", this);
		setButton(BUTTON_NEGATIVE, "取消", this);
		// is24HourView is ignored here and the picker always shows 24 hours, whereas Android's
		// TimePickerDialog passes it on to the picker.
		mTimePicker = new TimePicker(getContext());
		mTimePicker.setCurrentHour(hourOfDay);
		mTimePicker.setCurrentMinute(minute);
		setView(mTimePicker);
	}

	public TimePicker getTimePicker() {
		return mTimePicker;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && mCallback != null) {
			mTimePicker.clearFocus();
			mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
		}
	}
}
