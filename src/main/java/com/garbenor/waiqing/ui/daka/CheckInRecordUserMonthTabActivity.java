/*
 * Decides at launch whether the monthly check-in screen gets tabs. It pushes a private precheck
 * event that runs CityStatisticRunner against the city-statistics path, then inspects the result
 * in onEventRunEnd. On success with switchOn, it adds the record tab then the city tab and builds
 * the pager. Otherwise it opens the record activity alone, passing this intent's extras, and
 * finishes.
 */
package com.garbenor.waiqing.ui.daka;

import android.content.Intent;
import android.os.Bundle;

import com.garbenor.compat.WindowCompat;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;

public class CheckInRecordUserMonthTabActivity extends TitleTabViewPagerActivityGroup {

	/**
	 * A distinct code lets onEventRunEnd ignore every other event that reaches it.
	 */
	private static final String EVENT_PRECHECK = "city_stat_precheck_userMonthTab";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		createSlidingActivityHelper(savedInstanceState);
		super.onCreate(savedInstanceState);
		WindowCompat.setSystemUiVisibility(this);
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner(EVENT_PRECHECK,
				new CityStatisticRunner("/attendance/cityStat/mystat"));
		em.pushEventEx(EVENT_PRECHECK, this);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(!EVENT_PRECHECK.equals(event.getStringCode())) return;
		CityStatisticMeta meta = event.findReturnParam(CityStatisticMeta.class);
		// A failed request and a null meta both count as disabled and lead to the single-page
		// fallback.
		boolean enabled = event.isSuccess() && meta != null && meta.switchOn;
		if(enabled){
			// 打卡记录 Tab 在前，城市统计 Tab 在后
			addTab(R.string.daka_check_in_record, CheckInRecordUserMonthRecordActivity.class);
			addTab(R.string.daka_city_statistic, CheckInRecordCityStatisticActivity.class);
			initViewPager();
		}else{
			// 未开关 / 接口失败：回退到月报明细单页
			Intent it = new Intent(this, CheckInRecordUserMonthRecordActivity.class);
			if(getIntent() != null && getIntent().getExtras() != null){
				it.putExtras(getIntent().getExtras());
			}
			startActivity(it);
			finish();
		}
	}

	@Override
	public boolean isDirectLoad() {
		return false;
	}
}
