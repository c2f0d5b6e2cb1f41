/*
 * Implements a date-range filter for list queries, chosen either as a custom range in
 * ChooseStartAndEndDateActivity or through quick options such as today or this week, which are
 * added as "other" items. With setTimeQuickOptionDataContextCreator, each quick option becomes a
 * DataContext whose start and end come from TimeUtils and whose id is the option id. The selected
 * start and end, held in seconds, are written under configurable HTTP keys, either as raw numbers
 * or formatted with an optional SimpleDateFormat, plus "_type" keys carrying the DataContext id.
 * onBuildFilterData rebuilds a range from those keys. mShowAll decides whether an all item exists
 * and whether the default selection is a given DataContext or an indexed quick option.
 */
package com.garbenor.waiqing.ui.clientvisit.filteritem;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.Creator;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.choose.ChooseStartAndEndDateActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing.ui.a.filteritem.SimpleFilterItem;
import com.garbenor.waiqing.utils.BundleBuilder;
import com.garbenor.waiqing.utils.TimeUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class TimeFilterItem extends SimpleFilterItem{
	
	/**
	 * These default keys are also read back by onBuildFilterData and serve as prefixes of the
	 * "_type" keys.
	 */
	private String mStartTimeHttpKey = "time_start";
	private String mEndTimeHttpKey = "time_end";
	private boolean mChooseHour;
	private boolean mShowAll = true;
	
	private int mDefaultOtherIndex;
	private DataContext mDefaultOther;
	private SimpleDateFormat dateFormat;
	private boolean mOneYear;
	
	public TimeFilterItem(String name){
		this(name, name);
	}
	
	public TimeFilterItem(String id,String name){
		super(id, name);
		setLaunchClass(ChooseStartAndEndDateActivity.class);
		setBundle(new BundleBuilder().putLong("max_time", 0).build());
	}
	
	public TimeFilterItem setChooseHour(boolean choose){
		mChooseHour = choose;
		return this;
	}
	
	public boolean isChooseHour(){
		return mChooseHour;
	}
	
	public TimeFilterItem setTimeHttpKey(String start,String end){
		mStartTimeHttpKey = start;
		mEndTimeHttpKey = end;
		return this;
	}
	
	public TimeFilterItem setDateFormat(SimpleDateFormat format){
		this.dateFormat = format;
		return this;
	}
	
	public TimeFilterItem addQuickOptionToday(){
		addOtherInfoItem(InfoItem.build("today", WUtils.getString(R.string.today)));
		return this;
	}
	
	public TimeFilterItem addQuickOptionYesterday(){
		addOtherInfoItem(InfoItem.build("yesterday", WUtils.getString(R.string.yesterday)));
		return this;
	}
	
	public TimeFilterItem addQuickOptionCurWeek(){
		addOtherInfoItem(InfoItem.build("curweek", WUtils.getString(R.string.this_week)));
		return this;
	}
	
	public TimeFilterItem addQuickOptionLastWeek(){
		addOtherInfoItem(InfoItem.build("last_week", WUtils.getString(R.string.last_week)));
		return this;
	}
	
	public TimeFilterItem addQuickOptionLastMonth(){
		addOtherInfoItem(InfoItem.build("last_month", WUtils.getString(R.string.last_month)));
		return this;
	}
	
	public TimeFilterItem addQuickOptionCurMonth(){
		addOtherInfoItem(InfoItem.build("curmonth", WUtils.getString(R.string.this_month)));
		return this;
	}
	
	public TimeFilterItem addQuickOptionCurQuarter(){
		addOtherInfoItem(InfoItem.build("curquarter", WUtils.getString(R.string.this_quarter)));
		return this;
	}
	
	/**
	 * Maps a quick-option id back to its label; an unknown id returns an empty string, and a null
	 * id throws NullPointerException because of the string switch.
	 */
	public static String idToString(String id){
		switch(id){
		case "today":
			return WUtils.getString(R.string.today);
		case "yesterday":
			return WUtils.getString(R.string.yesterday);
		case "curweek":
			return WUtils.getString(R.string.this_week);
		case "last_week":
			return WUtils.getString(R.string.last_week);
		case "curmonth":
			return WUtils.getString(R.string.this_month);
		case "last_month":
			return WUtils.getString(R.string.last_month);
		case "curquarter":
			return WUtils.getString(R.string.this_quarter);
		}
		return "";
	}
	
	
	public TimeFilterItem setShowAll(boolean showAll){
		mShowAll = showAll;
		return this;
	}
	
	public TimeFilterItem setTimeQuickOptionDataContextCreator(){
		setDataContextCreatorByOtherItem(new Creator<DataContext, InfoItem>() {
			
			@Override
			public DataContext createObject(InfoItem item) {
				// The range is built from the item's display name, not its id. The id is copied so
				// that the "_type" parameters and findOtherInfoById see the option id.
				DataContext dc = TimeUtils.buildStartAndEndTime(item.mName.toString());
				dc.id = item.getId();
				return dc;
			}
		});
		return this;
	}
	
	@Override
	public void onBuildFilterAdapter(FindStyle findStyle, InfoItemAdapter adapter) {
		// With quick options the base class builds the adapter; otherwise the FindStyle may build
		// a dedicated time item, and a false return falls back to the base class.
		if(getOtherInfoItems().size() > 0){
			super.onBuildFilterAdapter(findStyle, adapter);
		}else{
			if(!findStyle.onBuildTimeItem(this, adapter)){
				super.onBuildFilterAdapter(findStyle, adapter);
			}
		}
	}
	
	@Override
	public InfoItem createDefaultAllItem() {
		// Returns null instead of the base item when showAll is off.
		if(mShowAll){
			return super.createDefaultAllItem();
		}
		return null;
	}

	@Override
	public void onAddHttpParam(HashMap<String, String> param) {
		DataContext otherDc = getCurrentFilterData();
		// Nothing is sent unless the start is positive, so an end-only range adds no parameters.
		// Times are multiplied by 1000 to get milliseconds, for example a start of 1000 becomes
		// Date(1000000).
		if(otherDc != null
				&& otherDc.getStartTime() > 0){
			if(dateFormat != null){
				param.put(mStartTimeHttpKey, dateFormat.format(new Date(otherDc.getStartTime() * 1000)));
				if(otherDc.getEndTime() > 0){
					param.put(mEndTimeHttpKey, dateFormat.format(new Date(otherDc.getEndTime() * 1000)));
				}
			}else{
				param.put(mStartTimeHttpKey, String.valueOf(otherDc.getStartTime()));
				if(otherDc.getEndTime() > 0){
					param.put(mEndTimeHttpKey, String.valueOf(otherDc.getEndTime()));
				}
			}
			// Both "_type" keys carry the same id: the option id for a quick option, or this
			// filter's id for a range rebuilt by onBuildFilterData.
			param.put(mStartTimeHttpKey + "_type", otherDc.id);
			param.put(mEndTimeHttpKey + "_type", otherDc.id);
		}
	}
	
	public TimeFilterItem setDefaultOtherIndex(int index){
		mDefaultOtherIndex = index;
		return this;
	}
	
	public TimeFilterItem setDefaultDataContext(DataContext dc){
		mDefaultOther = dc;
		return this;
	}

	@Override
	public void clearFilterData() {
		setCurrentFilterData(new DataContext(""));
	}
	
	@Override
	public DataContext buildDefaultDataContext() {
		// With showAll on, the default is mDefaultOther, which stays null unless
		// setDefaultDataContext was called. Otherwise it is the quick option at
		// mDefaultOtherIndex, which is 0 unless changed.
		if(mShowAll){
			return mDefaultOther;
		}
		return buildOtherDataContext(mDefaultOtherIndex);
	}
	
	@Override
	protected DataContext onBuildFilterData(HashMap<String, String> values) {
		
		// Reads the same keys onAddHttpParam writes. A positive start or end yields a DataContext
		// whose id is this filter's id, so it counts as a custom range; if neither is positive the
		// result is null.
		long startTime = SystemUtils.safeParseLong(values.get(mStartTimeHttpKey));
		long endTime = SystemUtils.safeParseLong(values.get(mEndTimeHttpKey));
		if(startTime > 0 || endTime > 0){
			DataContext dc = new DataContext(getId(), getShowString(startTime, endTime));
			dc.setStartAndEndTime(startTime, endTime);
			return dc;
		}
		return null;
	}
	
	@Override
	protected void onCurrentFilterDataChanged(DataContext dc) {
		// Fills in only a missing label, and only when there is a range to describe; an existing
		// showString is kept.
		if(dc != null
				&& TextUtils.isEmpty(dc.showString)
				&& (dc.getStartTime() > 0 || dc.getEndTime() > 0)){
			dc.showString = getShowString(dc.getStartTime(), dc.getEndTime());
		}
		super.onCurrentFilterDataChanged(dc);
	}
	
	private String getShowString(long start,long end){
		return TimeUtils.getStartToEndTimeDesc(start, end);
	}
	
	public InfoItem findOtherInfoById(String id){
		for(InfoItem info:getOtherInfoItems()){
			if(info.getId().equals(id)){
				return info;
			}
		}
		return null;
	}
	
	@Override
	protected void onLaunchChooseClass(Activity activity, InfoItem parentItem) {
		Class<?> clazz=getLaunchClass();
		if(clazz!=null){
			Bundle bundle=new Bundle();
			if(mBundle!=null){
				bundle.putAll(mBundle);
			}
			bundle.putString("title", WUtils.getString(R.string.select)+getName());
			DataContext dc = getCurrentFilterData();
			// The current selection is passed to the chooser only for a custom range. A quick
			// option's id matches an other item, so in that case the chooser opens without preset
			// data.
			if(dc != null && findOtherInfoById(dc.id) == null){
				bundle.putSerializable("data", dc);
			}
			onInitLaunchBundle(bundle);
			SystemUtils.launchActivityForResult(activity, clazz, bundle, getActivityRequestCode());
		}
	}
	
	@Override
	public void onInitLaunchBundle(Bundle bundle) {
		super.onInitLaunchBundle(bundle);
		// Added after the base initialisation, so this flag is always present in the launch
		// bundle.
		bundle.putBoolean("one_year", mOneYear);
	}
	
	public TimeFilterItem setOneYear(boolean oneYear){
		mOneYear = oneYear;
		return this;
	}
	
}
