package com.garbenor.waiqing.ui.a.fieldsitem.time;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillActivity.FillDataContextHttpValueProvider;
import com.garbenor.waiqing.activity.fun.FillActivity.FillInfoBuilder;
import com.garbenor.waiqing.activity.fun.FillActivity.FillItemBuilder;
import com.garbenor.waiqing.activity.fun.FillActivity.InfoItemEmptyCheckPlugin;
import com.garbenor.waiqing.activity.fun.FillActivity.InfoItemLaunchProvider;
import com.garbenor.waiqing.activity.fun.FillActivity.SetFindResultHandler;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.datepicker.DatePickerDialog;

/**
 * A range of half days: "<id>-start" and "<id>-end" each choose a day and its morning (上午) or
 * afternoon (下午). A value's id is its time in seconds: a start at 00:00:00 (morning) or 12:00:00
 * (afternoon), an end at 12:00:00 (morning) or 23:59:59 (afternoon); its "time_type" value is true
 * for the morning. Sent under the four http keys: the start and end times and their types ("1"
 * morning, "2" afternoon).
 */
public class AMPMStartAndEndTimeFieldsItem extends FieldsItem {

	private static final String TimeType = "time_type";

	private String mStartTimeHttpKey = "start_time";
	private String mEndTimeHttpKey = "end_time";
	private String mStartTypeHttpKey = "start_time_type";
	private String mEndTypeHttpKey = "end_time_type";

	public AMPMStartAndEndTimeFieldsItem(String id) {
		super(id);
	}

	public AMPMStartAndEndTimeFieldsItem setFillValuesDataContextCreator() {
		setValuesDataContextCreator(new ValuesDataContextCreator() {
			@Override
			public DataContext createDataContext(Propertys p) {
				DataContext dc = new DataContext("");
				dc.start_time = p.getLongValue(mStartTimeHttpKey);
				dc.end_time = p.getLongValue(mEndTimeHttpKey);
				return dc;
			}
		});
		return this;
	}

	public AMPMStartAndEndTimeFieldsItem setHttpKey(String startTimeHttpKey, String endTimeHttpKey,
			String startTypeHttpKey, String endTypeHttpKey) {
		mStartTimeHttpKey = startTimeHttpKey;
		mEndTimeHttpKey = endTimeHttpKey;
		mStartTypeHttpKey = startTypeHttpKey;
		mEndTypeHttpKey = endTypeHttpKey;
		return this;
	}

	public String getStartId() {
		return getId() + "-start";
	}

	public String getEndId() {
		return getId() + "-end";
	}

	@Override
	public void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		FillInfoBuilder infoBuilder = getFillInfoBuilder();
		if (infoBuilder == null) {
			infoBuilder = new FillInfoBuilder();
		}
		new FillItemBuilder(InfoItem.buildFillItem(InfoItem.build(getStartId(),
				WUtils.getString(R.string.ask_leave_start_time))), infoBuilder)
				.launchProvider(new HalfDayLaunchProvider(true))
				.build(adapter, activity);
		new FillItemBuilder(InfoItem.buildFillItem(InfoItem.build(getEndId(),
				WUtils.getString(R.string.ask_leave_end_time))), infoBuilder)
				.launchProvider(new HalfDayLaunchProvider(false))
				.build(adapter, activity);
		// the parent id holds no value of its own: its values and emptiness are the two halves'
		activity.addIgoneDraftId(getId());
		activity.addInfoItemLaunchInfo(getId(), null, infoBuilder.getCanEmpty());
		activity.setEmptyDataContext(getId());
		activity.registerIdPlugin(getId(), new FillActivityPlugin(activity));
	}

	@Override
	protected void onBuildDetailItems(DetailActivity activity, List<InfoItem> iis) {
		iis.add(InfoItem.build(getStartId(), WUtils.getString(R.string.ask_leave_start_time)));
		iis.add(InfoItem.build(getEndId(), WUtils.getString(R.string.ask_leave_end_time)));
	}

	/**
	 * The half day's value: its time in seconds, shown as the day and 上午 / 下午.
	 */
	static DataContext buildHalfDay(long time, boolean start, boolean morning) {
		DataContext dc = new DataContext(String.valueOf(time), DateFormatUtils.format(time, DateFormatUtils.getBarsYMd())
				+ " " + WUtils.getString(morning ? R.string.daka_time_morning : R.string.daka_time_afternoon));
		dc.setValue(TimeType, morning);
		return dc;
	}

	/**
	 * The time of a half day (seconds) from its day's midnight.
	 */
	static long halfDayTime(long dayStart, boolean start, boolean morning) {
		if (start) {
			return morning ? dayStart : dayStart + 12 * 3600;
		}
		return morning ? dayStart + 12 * 3600 : dayStart + 24 * 3600 - 1;
	}

	private class FillActivityPlugin implements FillDataContextHttpValueProvider, InfoItemEmptyCheckPlugin,
			SetFindResultHandler {

		private final FillActivity mActivity;

		FillActivityPlugin(FillActivity activity) {
			mActivity = activity;
		}

		@Override
		public void onBuildFillHttpValue(String id, DataContext dc, Propertys values) {
			DataContext start = mActivity.getDataContext(getStartId());
			DataContext end = mActivity.getDataContext(getEndId());
			if (start != null) {
				values.put(mStartTimeHttpKey, start.getId());
				values.put(mStartTypeHttpKey, start.getBooleanValue(TimeType, true) ? "1" : "2");
			}
			if (end != null) {
				values.put(mEndTimeHttpKey, end.getId());
				values.put(mEndTypeHttpKey, end.getBooleanValue(TimeType, true) ? "1" : "2");
			}
		}

		@Override
		public boolean onCheckEmpty(FillActivity activity, DataContext dc) {
			return activity.checkEmpty(getStartId()) || activity.checkEmpty(getEndId());
		}

		/**
		 * A record's times go into the two halves (a start at noon is an afternoon, an end at
		 * noon a morning).
		 */
		@Override
		public void onHandleFindResult(String id, DataContext dc) {
			if (dc == null || dc.start_time <= 0 || dc.end_time <= 0) {
				return;
			}
			boolean startMorning = !"12:00:00".equals(DateFormatUtils.format(dc.start_time, DateFormatUtils.getHms()));
			boolean endMorning = "12:00:00".equals(DateFormatUtils.format(dc.end_time, DateFormatUtils.getHms()));
			mActivity.setDataContextUpdateUI(getStartId(), buildHalfDay(dc.start_time, true, startMorning));
			mActivity.setDataContextUpdateUI(getEndId(), buildHalfDay(dc.end_time, false, endMorning));
		}
	}

	/**
	 * Picks the day, then its morning or afternoon; the start no later than the end, the end after
	 * the start.
	 */
	private class HalfDayLaunchProvider implements InfoItemLaunchProvider {

		private final boolean mStart;

		HalfDayLaunchProvider(boolean start) {
			mStart = start;
		}

		@Override
		public void onLaunch(final FillActivity.InfoItemLaunchInfo launchInfo, InfoItem infoItem, View view,
				final FillActivity activity) {
			if (!infoItem.canClick()) {
				return;
			}
			Calendar cal = Calendar.getInstance();
			DataContext find = launchInfo.mFindResult;
			if (find != null && SystemUtils.safeParseLong(find.getId()) > 0) {
				cal.setTimeInMillis(SystemUtils.safeParseLong(find.getId()) * 1000);
			}
			DataContext other = activity.getDataContext(mStart ? getEndId() : getStartId());
			final long otherTime = other == null ? 0 : SystemUtils.safeParseLong(other.getId());
			DatePickerDialog dialog = new DatePickerDialog(activity.getDialogContext(), R.style.DatePickerDialog,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker v, int year, int month, int day) {
							Calendar c = Calendar.getInstance();
							c.clear();
							c.set(year, month, day, 0, 0, 0);
							final long dayStart = c.getTimeInMillis() / 1000;
							CharSequence[] items = new CharSequence[] {
									WUtils.getString(R.string.daka_time_morning),
									WUtils.getString(R.string.daka_time_afternoon) };
							// on the other half's day: no start's afternoon at or after the end, no end's morning at the start
							final int from = !mStart && halfDayTime(dayStart, false, true) <= otherTime ? 1 : 0;
							int to = mStart && otherTime > 0 && halfDayTime(dayStart, true, false) >= otherTime ? 1 : 2;
							new AlertDialog.Builder(activity.getDialogContext())
									.setItems(Arrays.copyOfRange(items, from, to), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											boolean morning = from + which == 0;
											activity.setDataContextFromChoose(launchInfo.mId, buildHalfDay(
													halfDayTime(dayStart, mStart, morning), mStart, morning));
										}
									}).show();
						}
					}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			if (otherTime > 0 && mStart) {
				dialog.getDatePicker().setMaxDate(otherTime * 1000);
			} else if (otherTime > 0) {
				dialog.getDatePicker().setMinDate(otherTime * 1000);
			}
			dialog.show();
		}
	}
}
