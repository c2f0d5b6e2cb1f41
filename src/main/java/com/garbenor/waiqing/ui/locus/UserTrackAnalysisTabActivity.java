/*
 * Hosts two tabs, mileage and status, under one title bar with a day picker. The parent owns the
 * TimeMenuActivityPlugin, and each tab intent carries TimePlugin, which registers that same plugin
 * on the tab. Choosing a time updates the title text and calls onRefresh on every
 * RefreshActivityPlugin of each tab already created.
 */
package com.garbenor.waiqing.ui.locus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.ui.RefreshActivityPlugin;
import com.garbenor.waiqing.activity.choose.TimeMenuActivityPlugin;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.Calendar;

public class UserTrackAnalysisTabActivity extends TitleTabViewPagerActivityGroup implements 
		TimeMenuActivityPlugin.OnChooseTimeListener{
	
	private TimeMenuActivityPlugin mChooseTimeActivityPlugin;
	private TextView mTextViewTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTextViewTime = (TextView) findViewById(R.id.tvTime);
		mTextViewTime.setOnClickListener(this);
		
		addTab(R.string.locus_track_analysis_mileage, UserTrackWebActivity.class);
		addTab(R.string.locus_track_analysis_status, UserTrackAnalysisActivity.class);
		mChooseTimeActivityPlugin = new TimeMenuActivityPlugin(this).setOneHttpKey("day_time")
				.addChooseTime(R.string.yesterday)
				.addChooseTime(R.string.the_day_before_yesterday)
				.addChooseTime(R.string.custom_date)
				.setCustomTimeLaunchProvider(new TimeMenuActivityPlugin.ChooseDayCustomTimeLaunchProvider(){
					@Override
					public void onDateChoosed(Calendar c) {
						long time = c.getTimeInMillis();
						mChooseTimeActivityPlugin.setTime(WUtils.getDayZeroClockSecond(time),
								WUtils.getDayLastSecond(time));
					}
				}.setMaxTime(DateUtils.getTimePrevDay(XApplication.getFixSystemTime())))
				.setDefaultItemIndex(0);
		updateTimeUI(mChooseTimeActivityPlugin.getStartTime());
		
		// Runs after the time plugin is built, since each tab's TimePlugin reads that field from
		// its parent.
		initViewPager();
	}

	// Attached to each tab activity so it shares the parent's time plugin
	private static class TimePlugin extends ActivityPlugin<BaseActivity>{
		@Override
		protected void onAttachActivity(BaseActivity activity) {
			super.onAttachActivity(activity);
			// The cast assumes the tab is hosted inside UserTrackAnalysisTabActivity.
			activity.registerPlugin(((UserTrackAnalysisTabActivity)activity.getParent()).mChooseTimeActivityPlugin);
		}
	}
	
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.locus_user_track_tab_activity;
		baseAttribute.mTitleTextStringId = R.string.locus_user_track_analysis;
		baseAttribute.mHasTitle = true;
	}

	@Override
	public boolean isAddBackView() {
		return false;
	}

	@Override
	public boolean isDirectLoad() {
		return false;
	}

	@Override
	protected void onInitTabIntent(String tabTitle, Intent intent) {
		super.onInitTabIntent(tabTitle, intent);
		
		SystemUtils.addPluginClassName(intent, TimePlugin.class);
	}
	
	@Override
	protected void onSetTitleBackground(Drawable d) {
		mTabTitle.setBackgroundResource(R.drawable.gen_subnav_bg);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvTime) {
			mChooseTimeActivityPlugin.chooseTime(this);
		} else {
			super.onClick(v);
		}
	}
	
	@Override
	public void onTimeChoosed(long start, long end) {
		updateTimeUI(start);
		
		int count = getPageCount();
		for(int i = 0; i < count ; ++i){
			
			// Pages not yet created return null and are skipped; they pick up the time when their
			// TimePlugin attaches.
			Activity activity = getActivity(i);
			if(activity != null){
				for(RefreshActivityPlugin plugin : ((BaseActivity)activity).getPlugins(RefreshActivityPlugin.class)){
					plugin.onRefresh();
				}
			}
			
		}
	}
	
	public void updateTimeUI(long time){
		// The plugin's times are seconds, while updateTimeByCondition expects milliseconds.
		String time_show = updateTimeByCondition(time*1000);
		mTextViewTime.setText(time_show);
	}

	private String updateTimeByCondition(long time) {
		String time_show;
		if(DateUtils.isYestoday(time)){
			time_show = getString(R.string.yesterday);
		}else{
			Calendar calendar = DateUtils.ThreadLocalCalendar.get();
			calendar.setTimeInMillis(XApplication.getFixSystemTime());
			// Two days back from now is compared by calendar day with the chosen time, which
			// matches the day-before-yesterday option.
			calendar.add(Calendar.DAY_OF_YEAR, -2);
			if(DateUtils.isDateDayEqual(calendar.getTimeInMillis(), time)){
				time_show = getString(R.string.the_day_before_yesterday);
			}else{
				//显示具体日期
				time_show = DateFormatUtils.format(time / 1000, DateFormatUtils.getBarsMd());
			}
		}
		return time_show;
	}
}
