package com.garbenor.waiqing.ui.workreport.daily;

import com.garbenor.waiqing.activity.choose.ChooseStartAndEndDateActivity;

/**
 * The custom period of the daily reports' statistic: a start and an end day.
 */
public class WorkReportChooseStartAndEndTimeActivity extends ChooseStartAndEndDateActivity {
}
