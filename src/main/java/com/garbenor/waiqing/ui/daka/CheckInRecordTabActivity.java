package com.garbenor.waiqing.ui.daka;

import android.os.Bundle;

import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;

/**
 * The attendance records (opened by the H5 link "xbwq://navigate.native.attendance_detail"): the
 * team's day summary, the team's day detail and the user's month record, one tab each.
 */
public class CheckInRecordTabActivity extends TitleTabViewPagerActivityGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addTab(R.string.today, CheckInRecordTodayAbnormalSummaryActivity.class);
		addTab(R.string.check_detail, CheckInRecordTodayDetailActivity.class);
		addTab(R.string.daka_check_in_record, CheckInRecordUserMonthRecordActivity.class);
		initViewPager();
	}
}
