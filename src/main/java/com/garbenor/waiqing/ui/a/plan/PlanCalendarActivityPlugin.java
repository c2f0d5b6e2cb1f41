/*
 * Links the activity's month view to its date text view and to a "today" control. The control is
 * hidden while the chosen time is today and, when tapped, moves the calendar back to the current
 * time. The activity layout must provide mv, tvDate and viewToday, or attaching fails.
 */
package com.garbenor.waiqing.ui.a.plan;

import android.view.View;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.utils.DateUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.view.CalendarMonthWeekView;

public class PlanCalendarActivityPlugin extends ActivityPlugin<BaseActivity> implements View.OnClickListener,CalendarMonthWeekView.OnTimeChooseListener{

	private View mViewToday;
	private CalendarMonthWeekView mMonthView;
	
	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mMonthView = (CalendarMonthWeekView) activity.findViewById(R.id.mv);
		mMonthView.setDateTextView((TextView) activity.findViewById(R.id.tvDate));
		mMonthView.addOnTimeChooseListener(this);
		mViewToday = activity.findViewById(R.id.viewToday);
		mViewToday.setOnClickListener(this);
		// Starts hidden. onTimeChoosed shows it only when the chosen time falls outside today.
		mViewToday.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.viewToday){
			mMonthView.setCurrentTime(XApplication.getFixSystemTime());
		}
	}

	@Override
	public void onTimeChoosed(long time) {
		if(DateUtils.isToday(time)){
			mViewToday.setVisibility(View.GONE);
		}else{
			mViewToday.setVisibility(View.VISIBLE);
		}
	}
	
}
