package com.garbenor.waiqing.activity.choose;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.DateUtils;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.view.CalendarMonthWeekView;
import com.garbenor.waiqing.view.CalendarWeekView;
import com.garbenor.waiqing.view.MonthView;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Chooses many days on the screen's month calendar (R.id.mv): a tapped day is chosen or given up.
 * With setCanSelectWeek the days of the weekdays checked on the screen's week view (R.id.weekView)
 * are chosen too, and tapping one of them leaves it out. The choice goes with the screen's
 * requests: "week" (1 Monday ... 7 Sunday), "choose_day" and "unneed_day" (seconds of the days'
 * starts), each joined by commas.
 */
public class ChooseCalendarMultiTimeActivityPlugin extends ActivityPlugin<BaseActivity> implements
		HttpParamActivityPlugin, MonthView.OnDayViewUpdater, CalendarMonthWeekView.OnTimeChooseListener{

	private boolean					mCanSelectWeek;
	private CalendarMonthWeekView	mMonthView;
	private CalendarWeekView		mWeekView;
	private long					mLastTime;
	private TreeSet<Long>			mFixDays = new TreeSet<Long>();
	private TreeSet<Long>			mUnNeedDays = new TreeSet<Long>();
	private List<Integer>			mWeeks = new ArrayList<Integer>();
	
	public ChooseCalendarMultiTimeActivityPlugin setCanSelectWeek(boolean can){
		mCanSelectWeek = can;
		return this;
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mMonthView = (CalendarMonthWeekView) activity.findViewById(R.id.mv);
		if(mCanSelectWeek){
			mWeekView = (CalendarWeekView) activity.findViewById(R.id.weekView);
		}
		if(mMonthView != null){
			mLastTime = mMonthView.getCurrentTime();
			mMonthView.addOnTimeChooseListener(this);
			mMonthView.addOnDayViewUpdater(this);
		}
	}
	
	/**
	 * The chosen days, the weekdays (null: those of the week view) and the days left out; the
	 * days in milliseconds.
	 */
	public void set(List<Long> fixDays, List<Integer> weeks, List<Long> unNeedDays){
		mFixDays.clear();
		mUnNeedDays.clear();
		if(fixDays != null){
			for(Long t : fixDays){
				mFixDays.add(dayStart(t));
			}
		}
		if(unNeedDays != null){
			for(Long t : unNeedDays){
				mUnNeedDays.add(dayStart(t));
			}
		}
		if(weeks != null){
			mWeeks = new ArrayList<Integer>(weeks);
		}
		updateMonthView();
	}
	
	/**
	 * A weekday of the week view was checked or unchecked (position 0 is Monday).
	 */
	public void onWeekClicked(View v, int position){
		if(mWeekView == null){
			Integer day = position + 1;
			if(!mWeeks.remove(day)){
				mWeeks.add(day);
			}
		}
		updateMonthView();
	}
	
	private List<Integer> getWeeks(){
		return mWeekView != null ? mWeekView.getChecked() : mWeeks;
	}
	
	private boolean isWeekDay(long day){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day);
		int week = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		return getWeeks().contains(week);
	}
	
	public boolean isChosen(long time){
		long day = dayStart(time);
		if(mFixDays.contains(day)){
			return true;
		}
		return isWeekDay(day) && !mUnNeedDays.contains(day);
	}
	
	@Override
	public void onTimeChoosed(long time) {
		// a tap chooses a day of the month shown; a move to another month chooses nothing
		boolean tap = DateUtils.isInSameMonth(mLastTime, time);
		mLastTime = time;
		if(!tap){
			return;
		}
		long day = dayStart(time);
		if(isWeekDay(day)){
			if(!mUnNeedDays.remove(day)){
				mUnNeedDays.add(day);
			}
			mFixDays.remove(day);
		}else if(!mFixDays.remove(day)){
			mFixDays.add(day);
		}
		updateMonthView();
	}

	@Override
	public void onUpdateDayView(long time, View view) {
		TextView tv = (TextView) view.findViewById(R.id.tvDay);
		if(tv == null){
			return;
		}
		if(isChosen(time)){
			GradientDrawable d = new GradientDrawable();
			d.setShape(GradientDrawable.OVAL);
			d.setColor(0xFF418BCA);
			tv.setBackground(d);
			tv.setTextColor(0xFFFFFFFF);
		}else{
			tv.setBackground(null);
			tv.setTextColor(0xFF333333);
		}
	}

	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		params.put("week", join(getWeeks()));
		params.put("choose_day", joinSeconds(mFixDays));
		params.put("unneed_day", joinSeconds(mUnNeedDays));
	}
	
	private void updateMonthView(){
		if(mMonthView != null){
			mMonthView.updateMonthView();
		}
	}
	
	private static String join(List<Integer> values){
		StringBuilder sb = new StringBuilder();
		for(Integer v : values){
			if(sb.length() > 0){
				sb.append(",");
			}
			sb.append(v);
		}
		return sb.toString();
	}
	
	private static String joinSeconds(TreeSet<Long> days){
		StringBuilder sb = new StringBuilder();
		for(Long day : days){
			if(sb.length() > 0){
				sb.append(",");
			}
			sb.append(day / 1000);
		}
		return sb.toString();
	}
	
	private static long dayStart(long time){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
