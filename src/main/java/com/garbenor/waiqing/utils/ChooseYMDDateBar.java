package com.garbenor.waiqing.utils;

import com.garbenor.waiqing_core.R;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * ChooseYMDateBar by the day: the previous day, the day and the next day; the day goes to the
 * requests under its key ("day") as seconds of the day's start, or as "yyyyMMdd".
 */
public class ChooseYMDDateBar extends ChooseYMDateBar {

	public ChooseYMDDateBar() {
		this("day");
	}

	public ChooseYMDDateBar(String httpKey) {
		super(httpKey);
		mIsStringHttpValue = false;
	}

	@Override
	protected long addTime(long time, int count) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.add(Calendar.DAY_OF_YEAR, count);
		return c.getTimeInMillis();
	}

	@Override
	protected long getPeriodStart(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	@Override
	protected long getPeriodEnd(long time) {
		return addTime(getPeriodStart(time), 1) - 1;
	}

	@Override
	protected DateFormat getShowFormat() {
		return DateFormatUtils.getYMd();
	}

	@Override
	protected DateFormat getHttpFormat() {
		return DateFormatUtils.getDirectYMd();
	}

	@Override
	protected int getPreTextId() {
		return R.string.locus_pre_day;
	}

	@Override
	protected int getNextTextId() {
		return R.string.locus_next_day;
	}
}
