package com.garbenor.waiqing.ui.workreport.weekly;

import com.garbenor.utils.DateUtils;
import com.garbenor.waiqing.activity.choose.ChooseStartAndEndDateActivity;

/**
 * The custom period of the weekly reports' statistic: whole weeks, from the first day (Monday) of
 * the start day's week to the last day of the end day's week.
 */
public class WorkReportChooseStartAndEndWeekActivity extends ChooseStartAndEndDateActivity {

	@Override
	protected long getRangeStart(long time) {
		return DateUtils.getWeekFirstDay(time) / 1000;
	}

	@Override
	protected long getRangeEnd(long time) {
		return DateUtils.getWeekLastDay(time) / 1000;
	}
}
