/*
 * Describes a time-range filter that can show preset quick options such as today or this month, or
 * a custom start and end date picked in a separate chooser activity. The chosen range is held as a
 * DataContext. It is written to request parameters under configurable start and end keys. It can
 * also be rebuilt from those same parameters. Configuration setters return the item so that calls
 * can be chained. The show-all flag decides both whether an "all" entry exists and which entry is
 * the default.
 */
package com.garbenor.waiqing.ui.a.filteritem;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.Creator;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.choose.ChooseStartAndEndDateActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.utils.BundleBuilder;
import com.garbenor.waiqing.utils.TimeUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

public class TimeFilterItem extends SimpleFilterItem{
	
	/**
	 * Both keys are used for writing parameters and for reading them back, so setTimeHttpKey
	 * changes both directions together.
	 */
	private String mStartTimeHttpKey = "time_start";
	private String mEndTimeHttpKey = "time_end";
	
	private boolean 	mShowAll = true;
	/**
	 * Index into the quick options used as the default only when mShowAll is false.
	 */
	private int 		mDefaultOtherIndex;
	/**
	 * Forwarded to the chooser as "one_year" in onInitLaunchBundle.
	 */
	private boolean		mOneYear;
	
	/**
	 * Only stored and reported through isChooseHour here.
	 */
	private boolean		mChooseHour;
	
	public TimeFilterItem(String id,String name) {
		super(id,name);
		// The starting bundle holds max_time 0; onLaunchChooseClass copies it into every launch
		// bundle.
		setLaunchClass(ChooseStartAndEndDateActivity.class);
		setBundle(new BundleBuilder()
				.putLong("max_time", 0).build());
	}
	
	public TimeFilterItem(String id){
		this(id, id);
	}
	
	public TimeFilterItem setChooseHour(boolean choose){
		mChooseHour = choose;
		return this;
	}
	
	public boolean isChooseHour(){
		return mChooseHour;
	}
	
	/**
	 * 设置时间开始和结束键<br/>
	 * 默认为time_start和time_end
	 */
	public TimeFilterItem setTimeHttpKey(String startTimeHttpKey,String endTimeHttpKey){
		mStartTimeHttpKey = startTimeHttpKey;
		mEndTimeHttpKey = endTimeHttpKey;
		return this;
	}
	
	/**
	 * Each quick option's id matches a case in idToString, so ids and labels stay in step.
	 */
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
	 * Maps a quick-option id back to its label and returns an empty string for unknown ids; a null
	 * id throws NullPointerException, as any string switch does.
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
		case "last_month":
			return WUtils.getString(R.string.last_month);
		case "curmonth":
			return WUtils.getString(R.string.this_month);
		case "curquarter":
			return WUtils.getString(R.string.this_quarter);
		}
		return "";
	}
	
	/**
	 * 设置是否显示全部选项
	 * @param showAll	默认为true
	 */
	public TimeFilterItem setShowAll(boolean showAll){
		mShowAll = showAll;
		return this;
	}
	
	/**
	 * 用于把快捷选项转换为时间对象
	 */
	public TimeFilterItem setTimeQuickOptionDataContextCreator(){
		setDataContextCreatorByOtherItem(new Creator<DataContext, InfoItem>() {
			
			@Override
			public DataContext createObject(InfoItem item) {
				// The range is derived from the item's display label, not its id; the id is then
				// copied so findOtherInfoById can later recognise the result as a preset.
				DataContext d = TimeUtils.buildStartAndEndTime(item.mName.toString());
				d.id = item.getId();
				return d;
			}
		});
		return this;
	}

	@Override
	public void onBuildFilterAdapter(FindStyle findStyle,InfoItemAdapter adapter) {
		// With quick options the generic list is built; otherwise findStyle may build a time entry
		// itself, and the generic list is the fallback when it returns false.
		if(getOtherInfoItems().size() > 0){
			super.onBuildFilterAdapter(findStyle, adapter);
		}else if(!findStyle.onBuildTimeItem(this, adapter)){
			super.onBuildFilterAdapter(findStyle, adapter);
		}
	}

	@Override
	public InfoItem createDefaultAllItem() {
		if(mShowAll){
			return super.createDefaultAllItem();
		}
		return null;
	}
	
	@Override
	public void onAddHttpParam(HashMap<String, String> param) {
		// The start key is written whenever data exists, even if its value is 0, while the end key
		// is written only for a positive end; start 1000 and end 0 write only the start key.
		DataContext dc = getCurrentFilterData();
		if(dc != null){
			param.put(mStartTimeHttpKey, String.valueOf(dc.getStartTime()));
			if(dc.getEndTime() > 0)
				param.put(mEndTimeHttpKey, String.valueOf(dc.getEndTime()));
		}
	}
	
	/**
	 * 默认为0
	 */
	public TimeFilterItem setDefaultOtherIndex(int defaultOtherIndex){
		mDefaultOtherIndex = defaultOtherIndex;
		return this;
	}
	
	/**
	 * @see #setDefaultOtherIndex(int)
	 */
	@Override
	public DataContext buildDefaultDataContext() {
		if(mShowAll){
			return super.buildDefaultDataContext();
		}else{
			// When "all" is hidden the default is a quick option, so at least mDefaultOtherIndex +
			// 1 options must have been added.
			return buildOtherDataContext(mDefaultOtherIndex);
		}
	}

	@Override
	protected DataContext onBuildFilterData(HashMap<String, String> param) {
		long startTime = SystemUtils.safeParseLong(param.get(mStartTimeHttpKey));
		long endTime = SystemUtils.safeParseLong(param.get(mEndTimeHttpKey));
		// A range counts as set if either bound is positive; start 0 and end 5000 still yield a
		// DataContext.
		if(startTime <= 0 && endTime <= 0){
			return null;
		}else{
			return new DataContext(getId(), getShowString(startTime, endTime))
					.setStartAndEndTime(startTime, endTime);
		}
	}

	@Override
	protected void onCurrentFilterDataChanged(DataContext dataContext) {
		// Only an empty label with a real bound is filled in, so preset labels such as this month
		// are kept.
		if(dataContext != null 
				&& TextUtils.isEmpty(dataContext.showString)
				&& (dataContext.getStartTime() > 0 
						|| dataContext.getEndTime() > 0)){
			dataContext.showString = getShowString(dataContext.getStartTime(), dataContext.getEndTime());
		}
		super.onCurrentFilterDataChanged(dataContext);
	}
	
	private String getShowString(long startTime,long endTime){
		return TimeUtils.getStartToEndTimeDesc(startTime, endTime);
	}

	public InfoItem findOtherInfoById(String id){
		// A linear scan by id that returns null when nothing matches, including when the id is
		// null.
		for(InfoItem item : getOtherInfoItems()){
			if(item.getId().equals(id)){
				return item;
			}
		}
		return null;
	}

	@Override
	protected void onLaunchChooseClass(Activity act,InfoItem defaultItem) {
		Class<?> cls = getLaunchClass();
		if(cls != null){
			Bundle bundle = new Bundle();
			if(mBundle != null){
				bundle.putAll(mBundle);
			}
			bundle.putString("title", WUtils.getString(R.string.select) + getName());
			DataContext dc = getCurrentFilterData();
			// Current data is passed to the chooser only when it is a custom range, so a preset
			// selection opens the picker empty.
			if(dc != null && findOtherInfoById(dc.id) == null){
				bundle.putSerializable("data", dc);
			}
			// This runs after title and data are set, so entries it adds, such as one_year,
			// replace same-named keys.
			onInitLaunchBundle(bundle);
			SystemUtils.launchActivityForResult(act, cls, bundle, getActivityRequestCode());
		}
	}

	@Override
	public void onInitLaunchBundle(Bundle bundle) {
		super.onInitLaunchBundle(bundle);
		bundle.putBoolean("one_year", mOneYear);
	}

	public TimeFilterItem setOneYear(boolean year) {
		mOneYear = year;
		return this;
	}
}
