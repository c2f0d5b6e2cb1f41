/*
 * Serves a list as a single pre-inflated header that shows plan statistics. These are the period,
 * a leader badge, completed-against-planned progress, a deleted count and a finish summary. The
 * constructor inflates the layout and injects the annotated views by id name. setStatistic fills
 * them, and getView returns that same view for every position. Subclasses may supply another
 * layout through getConvertViewLayoutId.
 */
package com.garbenor.waiqing.ui.a.plan;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class PlanStatisticAdapter extends HideableAdapter{
	
	protected View mConvertView;
	
	@ViewInject(idString="tvFinishNum")
	protected TextView mTextViewFinishNum;
	
	@ViewInject(idString="ivFinishNum")
	protected ImageView mImageViewFinishNum;
	
	@ViewInject(idString="tvDeleteNum")
	protected TextView mTextViewDeleteNum;
	
	@ViewInject(idString="tvFinishInfo")
	protected TextView mTextViewFinishInfo;
	
	@ViewInject(idString="tvTime")
	protected TextView mTextViewTime;
	
	@ViewInject(idString="tvMap")
	protected TextView mTvMap;
	
	@ViewInject(idString="viewLeader")
	protected View mViewLeader;
	
	private int mFinishInfoResId = R.string.visit_plan_finish_info;
	
	public PlanStatisticAdapter(Context context){
		// The layout id is requested from inside the constructor, so an override runs before the
		// subclass's own fields are initialised.
		mConvertView = SystemUtils.inflate(context, getConvertViewLayoutId());
		// Binds each annotated field to the view in mConvertView whose id name it gives.
		FinalActivity.initInjectedView(this, PlanStatisticAdapter.class, mConvertView);
		
		// The leader badge starts hidden until a statistic says otherwise.
		mViewLeader.setVisibility(View.GONE);
	}
	
	/**
	 * The head's layout; views it lacks stay null.
	 */
	protected int getConvertViewLayoutId(){
		return R.layout.planvisit_section_adapter_statistic;
	}
	
	public PlanStatisticAdapter setFinishInfoResId(int resId){
		mFinishInfoResId = resId;
		return this;
	}
	
	public PlanStatisticAdapter setOnClickListener(View.OnClickListener l){
		// Only the map text view receives the listener.
		mTvMap.setOnClickListener(l);
		return this;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The adapter ignores convertView and position and returns its single view.
		return mConvertView;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}
	
	public void setStatistic(PlanStatistic statistic){
		// A null statistic leaves every view as it was.
		if(statistic != null){
			// A statistic without a range is shown as today.
			if(statistic.time_range == null){
				mTextViewTime.setText(R.string.plan_today);
			}else{
				if(statistic.isDayPlan()){
					// Range times are in seconds, so they are scaled to milliseconds for
					// DateUtils; a day plan shows either "today" or "that day".
					if(DateUtils.isToday(statistic.time_range.start_time*1000L)){
						mTextViewTime.setText(R.string.plan_today);
					}else{
						mTextViewTime.setText(R.string.Plan_that_day);
					}
				}else{
					
						// A multi-day range prints as start~end. A date in the current year omits
						// the year, and a date in another year includes it; the formatter is given
						// seconds.
						String startDate=DateUtils.isInCurrentYear(statistic.time_range.start_time*1000L)?
								DateFormatUtils.format(statistic.time_range.start_time, DateFormatUtils.getDotMd())
								:DateFormatUtils.format(statistic.time_range.start_time, DateFormatUtils.getDotYMd());
					
						String endDate=DateUtils.isInCurrentYear(statistic.time_range.end_time*1000L)?
								DateFormatUtils.format(statistic.time_range.end_time, DateFormatUtils.getDotMd())
								:DateFormatUtils.format(statistic.time_range.end_time, DateFormatUtils.getDotYMd());
										
					mTextViewTime.setText(startDate+"~"+endDate);
				}
			}
			// is_leader is a string: empty or "0" hides the badge, and any other value shows it.
			if(TextUtils.isEmpty(statistic.is_leader) || "0".equals(statistic.is_leader)){
				mViewLeader.setVisibility(View.GONE);
			}else{
				mViewLeader.setVisibility(View.VISIBLE);
			}
			
			// Draws completed over planned as circular progress, with a 5 dp size converted to
			// pixels.
			WUtils.setCircleProgress(mImageViewFinishNum, mTextViewFinishNum, WUtils.dipToPixel(5), statistic.complete_num, statistic.plan_num);
			// The deleted count is hidden at zero or below.
			if(statistic.del_num <= 0){
				mTextViewDeleteNum.setVisibility(View.GONE);
			}else{
				mTextViewDeleteNum.setText(WUtils.getString(R.string.visit_plan_delete_info, statistic.del_num));
				mTextViewDeleteNum.setVisibility(View.VISIBLE);
			}
			// The finish format receives the planned count and then the completed count, so any
			// replacement set through setFinishInfoResId must take them in that order.
			mTextViewFinishInfo.setText(WUtils.getString(mFinishInfoResId, statistic.plan_num, statistic.complete_num));
		}
	}
}
