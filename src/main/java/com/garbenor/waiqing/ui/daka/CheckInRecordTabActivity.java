package com.garbenor.waiqing.ui.daka;

import android.content.Intent;
import android.os.Bundle;

import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;

import com.garbenor.waiqing.activity.TitleTabViewPagerActivityGroup;
import com.garbenor.waiqing.utils.WUtils;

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
		// the month record is the logged-in user's, as the punch screen opens it
		addTab(getString(R.string.daka_check_in_record), new Intent(this, CheckInRecordUserMonthRecordActivity.class)
				.putExtras(CheckInRecordUserMonthRecordActivity.buildLaunchBundle(IMKernel.getLocalUser(),
						WUtils.getSelfName(), XApplication.getFixSystemTime() / 1000)));
		initViewPager();
	}
}
