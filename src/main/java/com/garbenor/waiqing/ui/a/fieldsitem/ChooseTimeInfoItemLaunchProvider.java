/*
 * Opens date and optional time pickers for a FillActivity field and writes the choice back as a
 * DataContext whose id is epoch seconds. The stored id, read as seconds, presets the pickers;
 * without it, a positive default time in milliseconds is used, else now. setNeedChoiceYMD(false)
 * skips the date dialog, and the min and max bounds apply only to that dialog. The setters return
 * this so they can be chained.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import android.view.View;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.TimeDataContextCreator;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_core.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.datepicker.DatePickerDialog;
import net.simonvt.timepicker.TimePicker;
import net.simonvt.timepicker.TimePickerDialog;

public class ChooseTimeInfoItemLaunchProvider implements FillActivity.InfoItemLaunchProvider{
	
	private TimeDataContextCreator mDataContextCreator;
	private TimeValuesDataContextCreator mTimeValuesDataContextCreator;
	private boolean mHasTime;
	/**
	 * Defaults to true, so the date dialog opens unless turned off.
	 */
	private boolean mNeedChoiceYMD = true;
	
	/**
	 * Only positive values are applied as bounds or defaults, so 0 means unset.
	 */
	private long mMaxTime;//毫秒
	private long mMinTime;//毫秒
	private long mDefaultTime;//毫秒
	
	public ChooseTimeInfoItemLaunchProvider(SimpleDateFormat dateFormat,boolean hasTime){
		this(new TimeDataContextCreator(dateFormat),hasTime);
	}
	
	public ChooseTimeInfoItemLaunchProvider(TimeDataContextCreator timeDataContextCreator,boolean hasTime) {
		mDataContextCreator = timeDataContextCreator;
		mHasTime = hasTime;
	}

	/**
	 * The picked time shown in the format the record's value is read with (values: the reader).
	 */
	public ChooseTimeInfoItemLaunchProvider(TimeValuesDataContextCreator values,boolean hasTime) {
		this(new TimeDataContextCreator(values.getDateFormat()),hasTime);
		mTimeValuesDataContextCreator = values;
	}

	/**
	 * False: only the time is chosen, on the day shown (the value's, else the default time's).
	 */
	public ChooseTimeInfoItemLaunchProvider setNeedChoiceYMD(boolean need){
		mNeedChoiceYMD = need;
		return this;
	}

	public TimeDataContextCreator getTimeDataContextCreator() {
		return mDataContextCreator;
	}

	public TimeValuesDataContextCreator getTimeValuesDataContextCreator() {
		return mTimeValuesDataContextCreator;
	}

	/**
	 * The value of a time in seconds, as the picker gives it.
	 */
	public DataContext buildDataContext(long time) {
		return mDataContextCreator.createDataContext(time);
	}

	@Override
	public void onLaunch(FillActivity.InfoItemLaunchInfo launchInfo,InfoItemAdapter.InfoItem infoItem,View view,final FillActivity fillActivity) {
		// A field that cannot be clicked opens nothing.
		if(infoItem.canClick()){
			
			final Calendar calYMD = Calendar.getInstance();
			
			DataContext find = launchInfo.mFindResult;
			// Stored in seconds, so it is multiplied by 1000 below; e.g. a stored 60 becomes 60000
			// ms.
			final long lastTime = getTimeByFindResult(find);
			final boolean hasTime = mHasTime;
			
			if(lastTime != 0){
				calYMD.setTimeInMillis(lastTime*1000);
			}else if(mDefaultTime > 0){
				calYMD.setTimeInMillis(mDefaultTime);
			}
			
			DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					// A fresh Calendar takes the picked day at midnight, local time; the hour and
					// minute, if any, are added in onTimeSet, with seconds left at 0.
					final Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.MONTH, monthOfYear);
					cal.set(Calendar.DAY_OF_MONTH, dayOfMonth); 
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					if(hasTime){
						TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
							
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
								cal.set(Calendar.MINUTE, minute);
								// Dividing milliseconds by 1000 gives the seconds that
								// getTimeByFindResult reads back.
								long selectTime = cal.getTimeInMillis()/1000;
								fillActivity.setDataContextFromChoose(launchInfo.mId, buildFindResult(selectTime));
							}
						};
						// The time dialog opens at the stored value's hour and minute, or at the
						// current time.
						showTimePicker(fillActivity, cal, lastTime, onTimeSetListener);
					}else{
						long selectTime = cal.getTimeInMillis()/1000;
						fillActivity.setDataContextFromChoose(launchInfo.mId, buildFindResult(selectTime));
					}
					
				}
			};
			
			// Without date choice, the listener is called directly with the preset day and a null
			// view, so only the time dialog follows, or a midnight value is written at once.
			if(!mNeedChoiceYMD){
				onDateSetListener.onDateSet(null, calYMD.get(Calendar.YEAR), 
						calYMD.get(Calendar.MONTH), calYMD.get(Calendar.DAY_OF_MONTH));
				return;
			}
			
			final DatePickerDialog dialog = new DatePickerDialog(fillActivity.getDialogContext(), R.style.DatePickerDialog, 
					onDateSetListener, calYMD.get(Calendar.YEAR), 
					calYMD.get(Calendar.MONTH), calYMD.get(Calendar.DAY_OF_MONTH));
			
			// The date bounds are applied only when positive.
			long max = getMaxTime(find);
			if(max > 0){
				dialog.getDatePicker().setMaxDate(max);
			}
			
			long min = getMinTime(find);
			if(min > 0){
				dialog.getDatePicker().setMinDate(min);
			}
			dialog.show();
		}
	}
	
	/**
	 * Opens a 24-hour time dialog preset from lastTime in seconds, or from now when it is 0, and
	 * returns its picker.
	 */
	public TimePicker showTimePicker(FillActivity activity,Calendar calYMD,long lastTime,TimePickerDialog.OnTimeSetListener onTimeSetListener){
		final Calendar cal = Calendar.getInstance();
		if(lastTime != 0){
			cal.setTimeInMillis(lastTime*1000);
		}
		TimePickerDialog dialog = new TimePickerDialog(activity.getDialogContext(), R.style.DatePickerDialog, 
				onTimeSetListener, cal.get(Calendar.HOUR_OF_DAY), 
				cal.get(Calendar.MINUTE), true);
		dialog.show();
		return dialog.getTimePicker();
	}

	private DataContext buildFindResult(long time){
		// The picked seconds are passed as a string, unlike buildDataContext, which passes the
		// long.
		return mDataContextCreator.createDataContext(String.valueOf(time));
	}
	
	public static long getTimeByFindResult(DataContext find){
		// A null value gives 0, which onLaunch treats as no stored time.
		return find == null?0:SystemUtils.safeParseLong(find.getId());
	}

	public long getMinTime(DataContext find) {
		return mMinTime;
	}

	public long getMaxTime(DataContext find) {
		return mMaxTime;
	}
	
	public ChooseTimeInfoItemLaunchProvider setMaxTime(long maxTime){
		mMaxTime = maxTime;
		return this;
	}
	
	/**
	 * Where the picker opens while the field has no value (milliseconds; 0: now).
	 */
	public ChooseTimeInfoItemLaunchProvider setDefaultTime(long defaultTime){
		mDefaultTime = defaultTime;
		return this;
	}
	
	public ChooseTimeInfoItemLaunchProvider setMinTime(long minTime){
		mMinTime = minTime;
		return this;
	}
	
}
