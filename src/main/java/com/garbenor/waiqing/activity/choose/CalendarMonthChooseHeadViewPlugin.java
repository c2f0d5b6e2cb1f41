package com.garbenor.waiqing.activity.choose;

import android.widget.TextView;

import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.view.CalendarMonthWeekView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The head above a screen's month calendar (R.id.viewHead over R.id.mv): the month of the day
 * chosen, kept up to date as the calendar changes.
 */
public class CalendarMonthChooseHeadViewPlugin extends ActivityPlugin<BaseActivity> {

	private TextView mTextViewDate;

	@Override
	protected void onAttachActivity(BaseActivity activity) {
		super.onAttachActivity(activity);
		mTextViewDate = (TextView) activity.findViewById(R.id.viewHead).findViewById(R.id.tvDate);
		CalendarMonthWeekView mv = (CalendarMonthWeekView) activity.findViewById(R.id.mv);
		mv.setDateTextView(mTextViewDate);
	}

	public void updateTime(long time) {
		mTextViewDate.setText(new SimpleDateFormat("yyyy年M月", Locale.CHINA).format(new Date(time)));
	}
}
