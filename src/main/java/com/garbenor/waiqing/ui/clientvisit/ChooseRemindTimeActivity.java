/*
 * Lets the user pick a reminder date and time that must lie in the future, and returns it to the
 * caller. onCreate starts from the "time" extra, or from now when that extra is zero or missing,
 * in which case the clear button is hidden. From that time it fills the month view, the time
 * picker and the header. Choosing a day sets the picker's minimum to the current time for today
 * and to 00:00 otherwise, and onTimeChanged raises or lowers the minimum minute as the hour passes
 * the current hour. Finish merges the day with the picked hour and minute, while clear returns
 * "clear" true.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.utils.DateUtils;
import com.garbenor.waiqing.activity.choose.CalendarMonthChooseHeadViewPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.view.CalendarMonthWeekView;
import com.garbenor.waiqing.view.TimeChooseView;

import java.util.Calendar;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ChooseRemindTimeActivity extends BaseActivity implements View.OnClickListener,
			CalendarMonthWeekView.OnTimeChooseListener,TimeChooseView.OnTimeChangedListener{

	/**
	 * These three views are filled by FinalActivity.initInjectedView from the view ids named in
	 * the annotations.
	 */
	@ViewInject(idString = "mv")
	CalendarMonthWeekView mMonthView;
	@ViewInject(idString = "timePicker")
	TimeChooseView mTimePicker;
	@ViewInject(idString="tvClear")
	View mViewClear;
	
	private CalendarMonthChooseHeadViewPlugin mHeadPlugin;
	
	/**
	 * True when the last chosen day was today, and it starts as true before any day is chosen.
	 */
	private boolean isToday = true;
	/**
	 * Flips on every onTimeChanged call, so only every second call does any work.
	 */
	private boolean isTwo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addTextButtonInTitleRight(R.string.finish);
		// Injection must run before mMonthView and the other views are used below.
		FinalActivity.initInjectedView(this);
		
		mMonthView.setMinTime(XApplication.getFixSystemTime());
		mMonthView.addOnTimeChooseListener(this);
		mMonthView.setBackgroundResource(R.drawable.gen_list_withe);
		findViewById(R.id.viewHead).setBackgroundColor(getResources().
				getColor(R.color.white));
		
		long time = getIntent().getLongExtra("time", 0);
		if(time > 0){
			mViewClear.setVisibility(View.VISIBLE);
			mViewClear.setOnClickListener(this);
		}else{
			mViewClear.setVisibility(View.GONE);
			time = XApplication.getFixSystemTime();
		}
		
		// The shared thread-local Calendar is reset by setTimeInMillis before each use, so no
		// earlier state leaks in.
		Calendar calendar = DateUtils.ThreadLocalCalendar.get();
		calendar.setTimeInMillis(time);
		mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		mTimePicker.setOnTimeChangedListener(this);
		
		mMonthView.setCurrentTime(time);
		
		registerPlugin(mHeadPlugin = new CalendarMonthChooseHeadViewPlugin());
		mHeadPlugin.updateTime(time);
	}
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.planvisit_activity_choose_remind_time;
		baseAttribute.mTitleTextStringId = R.string.visit_plan_set_remind;
		baseAttribute.mAddBackButton = true;
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tvClear){
			Intent it = new Intent();
			it.putExtra("clear", true);
			setResult(Activity.RESULT_OK,it);
			finish();
		}
	}
	
	@Override
	public void onTimeChoosed(long timeMillis) {
		if(DateUtils.isDateDayEqual(timeMillis, XApplication.getFixSystemTime())){
			Calendar c = DateUtils.ThreadLocalCalendar.get();
			c.setTimeInMillis(XApplication.getFixSystemTime());
			mTimePicker.setMinHour(c.get(Calendar.HOUR_OF_DAY));
			mTimePicker.setMinMinute(c.get(Calendar.MINUTE));
			isToday = true;
		}else{
			mTimePicker.setMinHour(0);
			mTimePicker.setMinMinute(0);
			isToday = false;
		}
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		long time = mMonthView.getCurrentTime();
		Calendar c = DateUtils.ThreadLocalCalendar.get();
		c.setTimeInMillis(time);
		// Only the hour and minute come from the picker, while the date, seconds and milliseconds
		// stay from the month view's time, so picking 14:30 on a chosen day gives that day at
		// 14:30 plus those seconds.
		c.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
		c.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
		time = c.getTimeInMillis();
		// A time not later than now does nothing, and the screen stays open.
		if(time > XApplication.getFixSystemTime()){
			Intent it = new Intent();
			it.putExtra("result", time);
			setResult(Activity.RESULT_OK,it);
			finish();
		}
	}
	@Override
	public void onTimeChanged(TimeChooseView view, int hourOfDay, int minute) {
		// Only every second change notification is handled
		if(!isTwo){
			isTwo = true;
			return;
		}
		isTwo = false;
		if(isToday){
			Calendar c = DateUtils.ThreadLocalCalendar.get();
			c.setTimeInMillis(XApplication.getFixSystemTime());
			// With the current time at 10:25, picking hour 11 drops the minimum minute to 0, while
			// hour 10 keeps it at 25.
			if(hourOfDay > c.get(Calendar.HOUR_OF_DAY)){
				mTimePicker.setMinMinute(0);
			}else{
				mTimePicker.setMinMinute(c.get(Calendar.MINUTE));
			}
		}
	}
	
}
