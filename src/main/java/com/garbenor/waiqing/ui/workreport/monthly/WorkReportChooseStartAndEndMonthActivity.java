package com.garbenor.waiqing.ui.workreport.monthly;

import com.garbenor.utils.DateUtils;
import com.garbenor.waiqing.activity.choose.ChooseStartAndEndDateActivity;

/**
 * The custom period of the monthly reports' statistic: whole months, from the first day of the
 * start day's month to the last day of the end day's month.
 */
public class WorkReportChooseStartAndEndMonthActivity extends ChooseStartAndEndDateActivity {

	@Override
	protected long getRangeStart(long time) {
		return DateUtils.getMonthFirstDay(time) / 1000;
	}

	@Override
	protected long getRangeEnd(long time) {
		return DateUtils.getMonthLastDay(time) / 1000;
	}
}
