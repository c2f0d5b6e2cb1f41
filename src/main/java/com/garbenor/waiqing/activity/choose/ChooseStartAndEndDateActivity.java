package com.garbenor.waiqing.activity.choose;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garbenor.common.DatePickerDialogLauncher;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.TimeUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.Calendar;

/**
 * Chooses a range of whole days: a start and an end date, each picked on a date picker. Opened
 * with its "title" (else its "id"), the range chosen before ("data", in seconds), a "max_time"
 * (milliseconds, 0: none) no date may pass and "one_year" (the range spans one year at most).
 * The title's OK ends it with the range as the result (WUtils.getReturnFindResult): from the
 * start day's first second to the end day's last, in seconds, its text as its id and name.
 */
public class ChooseStartAndEndDateActivity extends BaseActivity implements View.OnClickListener{

	private static final long OneYearSecond = 366L * 24 * 60 * 60;

	private TextView	mTextViewStart;
	private TextView	mTextViewEnd;

	/**
	 * In seconds; 0 until chosen.
	 */
	private long		mStartTime;
	private long		mEndTime;

	private long		mMaxTime;

	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.choose_start_end_date_activity;
		ba.mAddBackButton = true;
		String title = getIntent().getStringExtra("title");
		ba.mTitleText = TextUtils.isEmpty(title) ? getIntent().getStringExtra("id") : title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMaxTime = getIntent().getLongExtra("max_time", 0);
		mTextViewStart = (TextView)findViewById(R.id.tvStart);
		mTextViewEnd = (TextView)findViewById(R.id.tvEnd);
		findViewById(R.id.viewStart).setOnClickListener(this);
		findViewById(R.id.viewEnd).setOnClickListener(this);
		addTextButtonInTitleRight(R.string.ok);

		DataContext dc = (DataContext)getIntent().getSerializableExtra("data");
		if(dc != null){
			mStartTime = dc.getStartTime();
			mEndTime = dc.getEndTime();
		}
		updateUI();
	}

	@Override
	public void onClick(View v) {
		final boolean start = v.getId() == R.id.viewStart;
		long time = start ? mStartTime : mEndTime;
		new DatePickerDialogLauncher()
			.setTime(time > 0 ? time * 1000 : XApplication.getFixSystemTime())
			.setMaxTime(mMaxTime)
			.setOnDateChooseListener(new DatePickerDialogLauncher.OnDateChooseListener() {
				@Override
				public void onDateChoosed(Calendar c) {
					if(start){
						mStartTime = getRangeStart(c.getTimeInMillis());
					}else{
						mEndTime = getRangeEnd(c.getTimeInMillis());
					}
					updateUI();
				}
			})
			.onLaunch(this);
	}

	/**
	 * The first second (seconds) of the range's unit (here the day) holding the date picked (milliseconds).
	 */
	protected long getRangeStart(long time){
		return WUtils.getDayZeroClockSecond(time);
	}

	/**
	 * The last second (seconds) of the range's unit (here the day) holding the date picked (milliseconds).
	 */
	protected long getRangeEnd(long time){
		return WUtils.getDayLastSecond(time);
	}

	private void updateUI(){
		mTextViewStart.setText(mStartTime > 0 ? DateFormatUtils.formatBarsYMd(mStartTime) : null);
		mTextViewEnd.setText(mEndTime > 0 ? DateFormatUtils.formatBarsYMd(mEndTime) : null);
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		if(mStartTime > 0 && mEndTime > 0){
			if(mEndTime < mStartTime){
				ToastManager.getInstance(this).show(R.string.choose_time_end_before_start);
				return;
			}
			if(getIntent().getBooleanExtra("one_year", false) && mEndTime - mStartTime > OneYearSecond){
				ToastManager.getInstance(this).show(R.string.choose_time_over_one_year);
				return;
			}
		}
		// No date chosen: an empty choice (no time range); else the range, named by its text.
		String desc = TimeUtils.getStartToEndTimeDesc(mStartTime, mEndTime);
		String id = mStartTime > 0 || mEndTime > 0 ? desc : null;
		Intent data = new Intent();
		data.putExtra("result", new DataContext(id, mStartTime, mEndTime, desc));
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
