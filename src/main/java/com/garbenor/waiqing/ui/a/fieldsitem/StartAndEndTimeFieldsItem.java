/*
 * Provides one form field that pairs a start and an end date, with or without a time part, under a
 * single group id. When filling, it adds two child items whose ids are the group id plus "-start"
 * and "-end". One shared SubItemsActivityPlugin keeps the chosen start and end in seconds and uses
 * each value to narrow the other's date and time picker. Its nested FillActivityPlugin writes both
 * values and an "hours" figure into the request and decides whether the pair counts as empty. In
 * detail views, two info items are added and later refreshed from a DataContext read back through
 * the same two HTTP keys.
 */
package com.garbenor.waiqing.ui.a.fieldsitem;

import android.text.TextUtils;

import com.garbenor.core.ActivityBasePlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.utils.DateUtils;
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
import com.garbenor.waiqing.activity.fun.FillActivity.LaunchInfoItemIntercepter;
import com.garbenor.waiqing.activity.fun.FillActivity.SetFindResultHandler;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.TimeUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import net.simonvt.timepicker.TimePicker;
import net.simonvt.timepicker.TimePicker.OnTimeChangedListener;
import net.simonvt.timepicker.TimePickerDialog.OnTimeSetListener;

public class StartAndEndTimeFieldsItem extends FieldsItem{

	private String mStartName;
	private String mEndName;
	/**
	 * When true, both children are built as allowed-empty, and onCheckEmpty treats the group as
	 * empty only when both children are empty.
	 */
	private boolean mCanEmptyOne;
	/**
	 * Read when the plugin is constructed, so set it before the fill item is built. It picks the
	 * Y-M-d-H-m or Y-M-d format and decides whether a sent end value is widened to the end of its
	 * day.
	 */
	private boolean mHasTime;
	/**
	 * Providers are called with milliseconds and return milliseconds. A null provider gives a
	 * bound of 0.
	 */
	private MinTimeProvider mMinTimeProvider;
	private MaxTimeProvider mMaxTimeProvider;
	/**
	 * These keys are used both when fill values are written and when
	 * StartAndEndValuesDataContextCreator reads them back, so a change here affects both
	 * directions.
	 */
	protected String mStartTimeHttpKey = "start_time";
	protected String mEndTimeHttpKey = "end_time";
	
	public StartAndEndTimeFieldsItem(String id) {
		super(id);
	}
	
	public StartAndEndTimeFieldsItem setStartAndEndName(String start,String end){
		mStartName = start;
		mEndName = end;
		return this;
	}
	
	public StartAndEndTimeFieldsItem setCanEmptyOne(boolean bCanEmptyOne){
		mCanEmptyOne = bCanEmptyOne;
		return this;
	}
	
	/**
	 * The argument is in seconds and is stored in milliseconds, so 86400 becomes 86400000.
	 */
	public StartAndEndTimeFieldsItem setMinTime(final long sec){
		mMinTimeProvider = new SimpleMinTimeProvider(sec * 1000);
		return this;
	}
	
	public StartAndEndTimeFieldsItem setMaxTime(final long sec){
		mMaxTimeProvider = new SimpleMaxTimeProvider(sec * 1000);
		return this;
	}
	
	public StartAndEndTimeFieldsItem setMinTimeProvider(MinTimeProvider provider){
		mMinTimeProvider = provider;
		return this;
	}
	
	public StartAndEndTimeFieldsItem setMaxTimeProvider(MaxTimeProvider provider){
		mMaxTimeProvider = provider;
		return this;
	}
	
	public StartAndEndTimeFieldsItem setFillValuesDataContextCreator(){
		setValuesDataContextCreator(new StartAndEndValuesDataContextCreator());
		return this;
	}
	
	/**
	 * Detail views reuse the fill creator because both read the same two HTTP keys.
	 */
	public StartAndEndTimeFieldsItem setDetailValuesDataContextCreator(){
		setFillValuesDataContextCreator();
		return this;
	}
	
	public StartAndEndTimeFieldsItem setHasTime(boolean bHas){
		mHasTime = bHas;
		return this;
	}
	
	public StartAndEndTimeFieldsItem setHttpKey(String startTimeHttpKey,String endTimeHttpKey){
		mStartTimeHttpKey = startTimeHttpKey;
		mEndTimeHttpKey = endTimeHttpKey;
		return this;
	}
	
	@Override
	public void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
		FillInfoBuilder infoBuilder = getFillInfoBuilder();
		if(infoBuilder == null){
			infoBuilder = new FillInfoBuilder();
		}
		// The flag is captured before the canEmpty(true) override below. The group's launch info
		// therefore keeps the original setting while the children are marked allowed-empty.
		final boolean bCanEmpty = infoBuilder.getCanEmpty();
		if(mCanEmptyOne){
			infoBuilder.canEmpty(true);
		}
		// Both children share this one plugin instance, which is what lets a chosen start bound
		// the end picker and a chosen end bound the start picker.
		SubItemsActivityPlugin ap = new SubItemsActivityPlugin();
		new FillItemBuilder(
					InfoItem.buildFillItem(InfoItem.build(getStartId(), getStartName())),infoBuilder)
					.launchProvider(ap.mStartTimeLaunchProvider)
					.idPlugin(ap)
					.build(adapter, activity);
		
		new FillItemBuilder(
				InfoItem.buildFillItem(InfoItem.build(getEndId(), getEndName())),infoBuilder)
				.launchProvider(ap.mEndTimeLaunchProvider)
				.idPlugin(ap)
				.build(adapter, activity);
		
		// Everything from here on is registered under the group id, not the child ids. The last
		// step hooks the nested FillActivityPlugin of the same ap, so it sees the same start and
		// end fields.
		activity.addIgoneDraftId(getId());
		activity.addInfoItemLaunchInfo(getId(), null, bCanEmpty);
		activity.setEmptyDataContext(getId());
		activity.registerIdPlugin(getId(), ap.new FillActivityPlugin());
	}

	@Override
	protected void onBuildDetailItems(DetailActivity activity,
			List<InfoItem> iis) {
		// Only the labels are set here. onUpdateFieldsItemValue fills in the formatted values
		// later.
		iis.add(InfoItem.build(getStartId(), getStartName()));
		iis.add(InfoItem.build(getEndId(), getEndName()));
	}

	@Override
	protected boolean onUpdateFieldsItemValue(ItemUIType type, Propertys p) {
		// Only detail views are refreshed here. The method returns true only when a data context
		// was built and an adapter exists.
		if(type.isDetail()){
			DataContext dc = buildDataContext(p);
			if(dc != null){
				InfoItemAdapter adapter = getInfoItemAdapter();
				if(adapter != null){
					InfoItem ii = adapter.findInfoItemById(getStartId());
					if(ii != null){
						ii.info(DateFormatUtils.format(dc.start_time,DateFormatUtils.getBarsYMdHm()));
					}
					ii = adapter.findInfoItemById(getEndId());
					if(ii != null){
						ii.info(DateFormatUtils.format(dc.end_time,DateFormatUtils.getBarsYMdHm()));
					}
					return true;
				}
			}
		}
		return false;
	}

	private class SubItemsActivityPlugin extends ActivityPlugin<FillActivity> 
												implements LaunchInfoItemIntercepter,
																SetFindResultHandler{
		/**
		 * Values are in seconds, taken from the chosen result's id. A value of 0 is treated as not
		 * yet chosen by every check below.
		 */
		protected long mStartTime;
		protected long mEndTime;
		
		private TimePicker mTimePicker;
		
		protected RangeChooseTimeInfoItemLaunchProvider mStartTimeLaunchProvider;
		protected RangeChooseTimeInfoItemLaunchProvider mEndTimeLaunchProvider;
		
		public SubItemsActivityPlugin(){
			if(mHasTime){
				mStartTimeLaunchProvider = new RangeChooseTimeInfoItemLaunchProvider(DateFormatUtils.getYMdHm(),mHasTime);
				mEndTimeLaunchProvider = new RangeChooseTimeInfoItemLaunchProvider(DateFormatUtils.getYMdHm(),mHasTime);
			}else{
				mStartTimeLaunchProvider = new RangeChooseTimeInfoItemLaunchProvider(DateFormatUtils.getYMd(),mHasTime);
				mEndTimeLaunchProvider = new RangeChooseTimeInfoItemLaunchProvider(DateFormatUtils.getYMd(),mHasTime);
			}
		}
		
		@Override
		public void onHandleFindResult(String id, DataContext result) {
			// Any id other than the start id is stored as the end.
			if(getStartId().equals(id)){
				mStartTime = SystemUtils.safeParseLong(result.getId());
			}else{
				mEndTime = SystemUtils.safeParseLong(result.getId());
			}
		}
		
		@Override
		public void onInterceptLaunchInfoItem(InfoItem ii,
				InfoItemLaunchProvider provider) {
			boolean bLaunchStart = getStartId().equals(ii.getId());
			long min = 0;
			if(mMinTimeProvider == null){
				min = 0;
			}else{
				min = mMinTimeProvider.getMinTime(bLaunchStart, mStartTime * 1000, mEndTime * 1000);
			}
			
			long max = 0;
			if(mMaxTimeProvider == null){
				max = 0;
			}else{
				max = mMaxTimeProvider.getMaxTime(bLaunchStart, mStartTime * 1000, mEndTime * 1000); 
			}
			
			// If an end is already chosen, the start is capped at that end. When the end lies less
			// than an hour after min, the cap moves to one hour past the end. For example, with
			// min at end minus 30 minutes, 1800000 is less than 3600000, so max becomes end plus
			// one hour. With no end chosen, the provider's max is used.
			if(bLaunchStart){
				if(mEndTime > 0){
					if(mEndTime * 1000 - min < 3600 * 1000){
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(mEndTime * 1000);
						cal.add(Calendar.HOUR_OF_DAY, 1);
						mStartTimeLaunchProvider.setMaxTime(cal.getTimeInMillis());
						mStartTimeLaunchProvider.setMinTime(min);
					}else{
						mStartTimeLaunchProvider.setMaxTime(mEndTime * 1000);
						mStartTimeLaunchProvider.setMinTime(min);
					}
				}else{
					mStartTimeLaunchProvider.setMaxTime(max);
					mStartTimeLaunchProvider.setMinTime(min);
				}
			}else if(getEndId().equals(ii.getId())){
				// A chosen start becomes the end's minimum. Otherwise the provider's min applies.
				long refer = mStartTime;
				// The end's max is widened to the last second of max's day, returned in seconds,
				// then converted back to milliseconds. With no max the end stays open.
				mEndTimeLaunchProvider.setMaxTime(max > 0 ? WUtils.getDayLastSecond(max) * 1000 : 0);
				mEndTimeLaunchProvider.setMinTime(refer > 0 ? refer * 1000 : min);
			}
		}
		
		private class FillActivityPlugin implements FillDataContextHttpValueProvider,
													InfoItemEmptyCheckPlugin,
													SetFindResultHandler{

			@Override
			public void onBuildFillHttpValue(String itemId,
					DataContext result, Propertys p) {
				// Values are sent in seconds. Without a time part, a chosen end is pushed to the last
				// second of its day, but "hours" is still computed from the unwidened mEndTime.
				p.put(mStartTimeHttpKey, mStartTime);
				// With a time part, or with no end chosen, the end is sent as is.
				if(mHasTime || mEndTime == 0){
					p.put(mEndTimeHttpKey, mEndTime);
				}else{
					p.put(mEndTimeHttpKey,WUtils.getDayLastSecond(mEndTime * 1000));
				}
				// TimeUtils.getDisHours is given both values in seconds.
				p.put("hours", String.valueOf(TimeUtils.getDisHours(mStartTime,mEndTime)));
			}

			/**
			 * Each of start_time and end_time is converted through its child's own creator before
			 * the matching child UI is updated.
			 */
			@Override
			public void onHandleFindResult(String id,
					DataContext result) {
				((FillActivity)mActivity).setDataContextUpdateUI(getStartId(), mStartTimeLaunchProvider.
						getTimeDataContextCreator().createDataContext(result.start_time));
				((FillActivity)mActivity).setDataContextUpdateUI(getEndId(), mEndTimeLaunchProvider.
						getTimeDataContextCreator().createDataContext(result.end_time));
			}

			@Override
			public boolean onCheckEmpty(FillActivity activity,
					DataContext fr) {
				// The method returns true for empty. With mCanEmptyOne, both children must be
				// empty. Otherwise either empty child makes the group empty.
				if(mCanEmptyOne){
					return activity.checkEmpty(getStartId()) && activity.checkEmpty(getEndId());
				}else{
					return activity.checkEmpty(getStartId()) || activity.checkEmpty(getEndId());
				}
			}
		}
		
		/**
		 * Adds hour and minute limits to the time picker when the picked day equals the other
		 * end's day.
		 */
		private class RangeChooseTimeInfoItemLaunchProvider extends ChooseTimeInfoItemLaunchProvider
																implements OnTimeChangedListener{
			
			public RangeChooseTimeInfoItemLaunchProvider(SimpleDateFormat df,boolean hasTime) {
				super(df,hasTime);
			}
		
			@Override
			public TimePicker showTimePicker(FillActivity activity,Calendar calYMD,long time,
					OnTimeSetListener listener) {
				TimePicker tp = null;
				// Providers are told apart by identity. mTimePicker is cleared first, so
				// onTimeChanged acts only when a same-day limit was applied below.
				if(this == mStartTimeLaunchProvider){
					mTimePicker = null;
					Calendar calChoose = Calendar.getInstance();
					calChoose.setTimeInMillis(mStartTime * 1000);
					int chooseHour = calChoose.get(Calendar.HOUR_OF_DAY);
					tp = super.showTimePicker(activity,calYMD,time, listener);
					long endTime = mEndTime;
					if(endTime != 0 
							&& DateUtils.isDateDayEqual(calYMD.getTimeInMillis(), endTime * 1000)){
						calChoose.setTimeInMillis(endTime * 1000);
						int maxHour = calChoose.get(Calendar.HOUR_OF_DAY);
						tp.setMaxHour(maxHour);
						// For example, if the end is 14:30 on the same day, the max hour is 14. If
						// the current start hour is 14 or later, the max minute becomes 30. The
						// current hour comes from mStartTime, which is 0 when the start is unset.
						if(chooseHour >= maxHour){
							tp.setMaxMinute(calChoose.get(Calendar.MINUTE));
						}
						mTimePicker = tp;
						mTimePicker.setOnTimeChangedListener(this);
					}
				}else{
					// Mirror of the start branch: the start's hour and minute become lower limits
					// on the end picker.
					Calendar calChoose = Calendar.getInstance();
					calChoose.setTimeInMillis(mEndTime * 1000);
					mTimePicker = null;
					int chooseHour = calChoose.get(Calendar.HOUR_OF_DAY);
					tp = super.showTimePicker(activity,calYMD,time, listener);
					long startTime = mStartTime;
					if(startTime != 0  && DateUtils.isDateDayEqual(startTime * 1000, calYMD.getTimeInMillis())){
						calChoose.setTimeInMillis(startTime * 1000);
						int minHour = calChoose.get(Calendar.HOUR_OF_DAY);
						tp.setMinHour(minHour);
						// For example, if the start is 09:15 on the same day and the end hour is 9
						// or earlier, the minimum minute becomes 15.
						if(chooseHour <= minHour){
							tp.setMinMinute(calChoose.get(Calendar.MINUTE));
						}
						mTimePicker = tp;
						mTimePicker.setOnTimeChangedListener(this);
					}
				}
				return tp;
			}

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Only pickers that got a same-day limit are adjusted. The thread-local calendar
				// is overwritten on every call.
				if(mTimePicker != null){
					Calendar cal = DateUtils.ThreadLocalCalendar.get();
					if(this == mStartTimeLaunchProvider){
						cal.setTimeInMillis(mEndTime * 1000);
						// At the boundary hour the minutes are capped at the end's minute. At any
						// other hour the full range up to 59 is restored.
						if(hourOfDay == cal.get(Calendar.HOUR_OF_DAY)){
							mTimePicker.setMaxMinute(cal.get(Calendar.MINUTE));
						}else{
							mTimePicker.setMaxMinute(59);
						}
					}else{
						cal.setTimeInMillis(mStartTime * 1000);
						if(hourOfDay == cal.get(Calendar.HOUR_OF_DAY)){
							mTimePicker.setMinMinute(cal.get(Calendar.MINUTE));
						}else{
							mTimePicker.setMinMinute(0);
						}
					}
				}
			}

		}
	}
	
	/**
	 * Reads both HTTP keys as longs into start_time and end_time on a DataContext built with an
	 * empty id.
	 */
	private class StartAndEndValuesDataContextCreator implements ValuesDataContextCreator{

		@Override
		public DataContext createDataContext(Propertys p) {
			DataContext dc = new DataContext("");
			dc.start_time = p.getLongValue(mStartTimeHttpKey);
			dc.end_time = p.getLongValue(mEndTimeHttpKey);
			return dc;
		}
		
	}

	/**
	 * Falls back to a string resource when no name was set, or the name is empty, and stores that
	 * fallback for later calls.
	 */
	public String getStartName() {
		if(TextUtils.isEmpty(mStartName)){
			mStartName = WUtils.getString(R.string.ask_leave_start_time);
		}
		return mStartName;
	}

	public String getEndName() {
		if(TextUtils.isEmpty(mEndName)){
			mEndName = WUtils.getString(R.string.ask_leave_end_time);
		}
		return mEndName;
	}

	/**
	 * Returns the same fixed bound whatever the arguments are.
	 */
	public static class SimpleMaxTimeProvider implements MaxTimeProvider{
		
		long mMaxTime;
		
		public SimpleMaxTimeProvider(long maxTime) {
			super();
			mMaxTime = maxTime;
		}

		@Override
		public long getMaxTime(boolean launchStart, long startTime,
				long endTime) {
			return mMaxTime;
		}
	}
	
	public static class SimpleMinTimeProvider implements MinTimeProvider{
		
		long mMinTime;
		
		public SimpleMinTimeProvider(long minTime) {
			super();
			mMinTime = minTime;
		}

		@Override
		public long getMinTime(boolean launchStart, long startTime,
				long endTime) {
			return mMinTime;
		}
	}
	
	public static interface MaxTimeProvider extends ActivityBasePlugin{
		public long getMaxTime(boolean launchStart,long startTime,long endTime);
	}
	
	public static interface MinTimeProvider extends ActivityBasePlugin{
		public long getMinTime(boolean launchStart,long startTime,long endTime);
	}

	/**
	 * Child ids come from the group id, so "abc" becomes "abc-start". The plugins match ids
	 * against these getters, so the suffixes must stay in step.
	 */
	public String getStartId() {
		return getId() + "-start";
	}

	public String getEndId() {
		return getId() + "-end";
	}
}
