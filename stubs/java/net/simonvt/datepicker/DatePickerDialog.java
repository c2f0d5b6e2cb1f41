/*
 * Working replacement for android-datepicker (net.simonvt.datepicker): a dialog holding a
 * DatePicker; its confirm button reports the date picked (month from 0).
 */
package net.simonvt.datepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	private final DatePicker mDatePicker;
	private final OnDateSetListener mCallBack;

	public DatePickerDialog(Context context, int theme, OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth) {
		super(context, theme);
		mCallBack = callBack;
		// Unlike Android's DatePickerDialog, which this mirrors, no title is set here, so the
		// dialog does not show or follow the picked date.
		setButton(BUTTON_POSITIVE, "确定", this);
		setButton(BUTTON_NEGATIVE, "取消", this);
		mDatePicker = new DatePicker(getContext());
		mDatePicker.init(year, monthOfYear, dayOfMonth);
		setView(mDatePicker);
	}

	public DatePicker getDatePicker() {
		return mDatePicker;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && mCallBack != null) {
			mDatePicker.clearFocus();
			mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
		}
	}
}
