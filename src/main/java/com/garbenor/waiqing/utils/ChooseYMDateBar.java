package com.garbenor.waiqing.utils;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.utils.DateUtils;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing_core.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * A month chosen on the screen's bottom bar: the previous month, the month (a tap picks one) and
 * the next month. With the limit on, no month after the current one can be chosen. As a plugin
 * of the screen it adds the month to the screen's requests: under its key ("month") as "yyyyMM",
 * or as seconds of the month's start; with start and end keys, "start_time" and "end_time" in
 * seconds. A change is told to the listener.
 */
public class ChooseYMDateBar implements HttpParamActivityPlugin {

	public static interface OnChooseDateListener {
		/**
		 * @param time the chosen time, in milliseconds
		 */
		public void onDateChanged(long time);
	}

	private static final String ID_PRE = "date_bar_pre";
	private static final String ID_DATE = "date_bar_date";
	private static final String ID_NEXT = "date_bar_next";

	protected final String mHttpKey;

	protected long mChooseTime = XApplication.getFixSystemTime();

	protected boolean mIsLimit;

	protected boolean mIsStringHttpValue = true;

	protected boolean mIsHttpKeyStartEnd;

	private TabButtonAdapter mTabButtonAdapter;

	private OnChooseDateListener mListener;

	private BaseActivity mActivity;

	public ChooseYMDateBar() {
		this("month");
	}

	public ChooseYMDateBar(String httpKey) {
		mHttpKey = httpKey;
	}

	public ChooseYMDateBar setIsLimit(boolean isLimit) {
		mIsLimit = isLimit;
		updateUI();
		return this;
	}

	public ChooseYMDateBar setIsStringHttpValue(boolean isString) {
		mIsStringHttpValue = isString;
		return this;
	}

	public ChooseYMDateBar setIsHttpKeyStartEnd(boolean startEnd) {
		mIsHttpKeyStartEnd = startEnd;
		return this;
	}

	/**
	 * @param time in milliseconds
	 */
	public ChooseYMDateBar setChooseTime(long time) {
		mChooseTime = time;
		updateUI();
		return this;
	}

	/**
	 * In milliseconds.
	 */
	public long getChooseTime() {
		return mChooseTime;
	}

	/**
	 * Puts the bar's buttons on the tab bar and registers the bar on the activity.
	 */
	public ChooseYMDateBar create(BaseActivity activity, TabButtonAdapter tabAdapter, OnChooseDateListener listener) {
		mActivity = activity;
		mTabButtonAdapter = tabAdapter;
		mListener = listener;
		tabAdapter.addItem(new TabButtonAdapter.TabButtonInfo(ID_PRE, activity.getString(getPreTextId()), 0)
				.setClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changeTime(addTime(mChooseTime, -1));
					}
				}));
		tabAdapter.addItem(new TabButtonAdapter.TabButtonInfo(ID_DATE, "", 0)
				.setClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPicker();
					}
				}));
		tabAdapter.addItem(new TabButtonAdapter.TabButtonInfo(ID_NEXT, activity.getString(getNextTextId()), 0)
				.setClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changeTime(addTime(mChooseTime, 1));
					}
				}));
		activity.registerPlugin(this);
		updateUI();
		return this;
	}

	private void showPicker() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mChooseTime);
		DatePickerDialog dialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				Calendar chosen = Calendar.getInstance();
				chosen.setTimeInMillis(mChooseTime);
				chosen.set(year, month, dayOfMonth);
				changeTime(chosen.getTimeInMillis());
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		if (mIsLimit) {
			dialog.getDatePicker().setMaxDate(XApplication.getFixSystemTime());
		}
		dialog.show();
	}

	/**
	 * Chooses the time (a later one than now is refused with the limit on) and tells the listener.
	 */
	protected void changeTime(long time) {
		if (mIsLimit && getPeriodStart(time) > getPeriodStart(XApplication.getFixSystemTime())) {
			return;
		}
		mChooseTime = time;
		updateUI();
		if (mListener != null) {
			mListener.onDateChanged(time);
		}
	}

	private void updateUI() {
		if (mTabButtonAdapter == null) {
			return;
		}
		mTabButtonAdapter.setTabButtonText(ID_DATE, DateFormatUtils.format(mChooseTime / 1000, getShowFormat()));
		mTabButtonAdapter.setEnableItem(ID_NEXT, !mIsLimit
				|| getPeriodStart(mChooseTime) < getPeriodStart(XApplication.getFixSystemTime()));
	}

	@Override
	public void onAddHttpParam(HashMap<String, String> params) {
		if (mIsHttpKeyStartEnd) {
			params.put("start_time", String.valueOf(getPeriodStart(mChooseTime) / 1000));
			params.put("end_time", String.valueOf(getPeriodEnd(mChooseTime) / 1000));
		} else if (mIsStringHttpValue) {
			params.put(mHttpKey, DateFormatUtils.format(mChooseTime / 1000, getHttpFormat()));
		} else {
			params.put(mHttpKey, String.valueOf(getPeriodStart(mChooseTime) / 1000));
		}
	}

	protected long addTime(long time, int count) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, count);
		return c.getTimeInMillis();
	}

	protected long getPeriodStart(long time) {
		return DateUtils.getMonthFirstDay(time);
	}

	protected long getPeriodEnd(long time) {
		return DateUtils.getMonthLastDay(time);
	}

	protected DateFormat getShowFormat() {
		return DateFormatUtils.getYM();
	}

	protected DateFormat getHttpFormat() {
		return DateFormatUtils.getDirectYM();
	}

	protected int getPreTextId() {
		return R.string.date_bar_pre_month;
	}

	protected int getNextTextId() {
		return R.string.date_bar_next_month;
	}
}
