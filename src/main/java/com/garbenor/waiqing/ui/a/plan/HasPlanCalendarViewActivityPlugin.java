/*
 * Marks calendar days that have plans. Each fetch asks "/Patrol/HasPlan" for the visible month,
 * and runs on attach, on a month change, on a plan-list user selection, and after a successful
 * plan add or edit. The latest result is kept in mHasPlan and the month view is redrawn; the view
 * calls onUpdateDayView for each day to show or hide its dot. A reply is dropped when the user or
 * month no longer matches the request.
 */
package com.garbenor.waiqing.ui.a.plan;

import android.view.View;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.CalendarMonthChangeTimeChooseListener;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.CalendarMonthWeekView;
import com.garbenor.waiqing.view.MonthView;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class HasPlanCalendarViewActivityPlugin extends ActivityPlugin<BaseActivity> implements
	MonthView.OnDayViewUpdater,
	BaseActivity.ActivityEventHandler,
	PlanListMultiLevelActivityPlugin.OnPlanListUserSelectPlugin{
	
	private CalendarMonthWeekView mMonthView;
	
	private HasPlan mHasPlan;
	
	/**
	 * Listeners are attached before any activity exists; a month change before attach does nothing
	 * because requestGetHasPlan needs mActivity.
	 */
	public HasPlanCalendarViewActivityPlugin(CalendarMonthWeekView monthView) {
		mMonthView = monthView;
		mMonthView.addOnDayViewUpdater(this);
		mMonthView.addOnTimeChooseListener(new CalendarMonthChangeTimeChooseListener(XApplication.getFixSystemTime()) {
			
			@Override
			public void onMonthTimeChanged(long newTime) {
				requestGetHasPlan();
			}
		});
	}
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		
		// The runner is global, while this plugin handles end events for the query and for plan
		// add and edit.
		AndroidEventManager.getInstance().registerEventRunner("/Patrol/HasPlan", new GetHasPlanHttpRunner());
		activity.registerActivityEventHandler("/Patrol/HasPlan", this);
		activity.registerActivityEventHandler("/Patrol/AddPlan", this);
		activity.registerActivityEventHandler("/Patrol/EditPlan", this);
		requestGetHasPlan();
	}
	
	@Override
	public void onPlanListUserSelect(String id, String name) {
		requestGetHasPlan();
	}
	
	public void requestGetHasPlan(){
		if(mActivity != null){
			// If any plan-list plugin reports its list as not showing, no request is made. With no
			// such plugins the request proceeds.
			Collection<PlanListMultiLevelActivityPlugin> list = mActivity.getPlugins(PlanListMultiLevelActivityPlugin.class);
			for(PlanListMultiLevelActivityPlugin plugin : list){
				if(plugin.isPlanListShowing() == false){
					return;
				}
			}
			
			HashMap<String, String> values = new HashMap<String, String>();
			// The other plugins fill in the remaining parameters, such as "uid", before the month
			// bounds are added.
			WUtils.buildHttpValuesByPlugin(mActivity, values);
			long time = mMonthView.getCurrentTime();
			// Bounds are sent in seconds: the first and last day of the displayed month, divided
			// by 1000.
			values.put("start_time", String.valueOf(DateUtils.getMonthFirstDay(time)/1000));
			values.put("end_time", String.valueOf(DateUtils.getMonthLastDay(time)/1000));
			mActivity.pushEventNoProgress("/Patrol/HasPlan", values);
		}
	}

	@Override
	public void onUpdateDayView(long time, View view) {
		// A local copy keeps a single result for the whole day update even if mHasPlan is
		// replaced.
		HasPlan plan = mHasPlan;
		View vDot = view.findViewById(R.id.ivDot);
		if(plan == null){
			vDot.setVisibility(View.GONE);
		}else{
			List<String> days =  plan.day_list;
			// The day is compared in seconds as a decimal string, so a day at 1700000000000 ms
			// matches the entry "1700000000".
			time = time / 1000;	
			vDot.setVisibility(days.contains(String.valueOf(time)) ||isInTimeRange(plan,time) ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Both ends of each range are inclusive and in seconds; an empty range list gives false.
	 */
	public boolean isInTimeRange(HasPlan plan,long time) {
		List<TimeRange> list=plan.time_range;
		
		for(TimeRange range:list){
			if(time>=range.start_time&&time<=range.end_time){
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		if(event.isEventCode("/Patrol/HasPlan")){
			if(event.isSuccess()){
				// The request's own parameter map is read back here, so the requested uid and
				// start_time must be taken before the map is refilled below.
				HashMap<String, String> values = event.findParam(HashMap.class);
				String oldUserId = values.get("uid");
				// start_time is in seconds, hence the multiplication by 1000 in the month check.
				long oldMonthTime = SystemUtils.safeParseLong(values.get("start_time"));
				
				// Only apply the result if the user and month are still the ones requested
				WUtils.buildHttpValuesByPlugin(mActivity, values);
				if(oldUserId.equals(values.get("uid")) && DateUtils.isInSameMonth(oldMonthTime*1000, mMonthView.getCurrentTime())){
					mHasPlan = event.findReturnParam(HasPlan.class);
					mMonthView.updateMonthView();
				}
			}
		}else if(event.isSuccess() && (event.isEventCode("/Patrol/AddPlan") || event.isEventCode("/Patrol/EditPlan"))){
			requestGetHasPlan();
		}
	}
	

	
}
