/*
 * Keeps a selected time range for an activity's time menu, as start and end values in seconds, and
 * shows it in the screen title. Presets are recognised by their display name in updateTime, and
 * anything else falls back to a custom picker, either the configured activity or a
 * CustomTimeLaunchProvider. Picking a range updates mSelectIndex, the title and then the listener
 * (or refreshes a PullToRefreshActivity). onAddHttpParam writes the current range into request
 * parameters. calculateTimeName and isTimeName reuse updateTime and so overwrite
 * mStartTime/mEndTime, which callers must reassign afterwards.
 */
package com.garbenor.waiqing.activity.choose;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.garbenor.common.DatePickerDialogLauncher;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonClickActivityPlugin;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class TimeMenuActivityPlugin extends ActivityPlugin<BaseActivity>
		implements HttpParamActivityPlugin, TabButtonClickActivityPlugin{
	
	/**
	 * Hook that replaces the default custom-date activity; receives the current range in seconds
	 * as the defaults.
	 */
	public interface CustomTimeLaunchProvider{
		public void onLaunchCustomTime(Activity activity,long defStartTime,long defEndTime);
	}
	
	/**
	 * Opens a single-date picker at the current start time; subclasses supply the
	 * OnDateChooseListener callback that takes the chosen date.
	 */
	public static abstract class ChooseDayCustomTimeLaunchProvider implements DatePickerDialogLauncher.OnDateChooseListener, CustomTimeLaunchProvider{
		
		long mMaxTime,mMinTime;
		
		public ChooseDayCustomTimeLaunchProvider setMaxTime(long time) {
			mMaxTime = time;
			return this;
		}
		
		@Override
		public void onLaunchCustomTime(Activity activity,long defStartTime,long defEndTime) {
			// defStartTime is in seconds, so it is multiplied by 1000 before being passed as the
			// picker's time.
			new DatePickerDialogLauncher()
				.setTime(defStartTime*1000)
				.setMaxTime(mMaxTime)
				.setMinTime(mMinTime)
				.setOnDateChooseListener(this)
				.onLaunch(activity);
		}
		
	}
	
	public interface OnChooseTimeListener{
		public void onTimeChoosed(long startTime,long endTime);
	}
	
	private CustomTimeLaunchProvider mCustomTimeLaunchProvider;
	
    private String mTitle;
    /**
     * Request code matched in onActivityResult to accept results from the custom date activity.
     */
    private int mRequestCode_ChooseTime = 140;
    
    /**
     * Index into mItems of the current choice; -1 means no item is selected yet or the range
     * matches no listed item.
     */
    private int mSelectIndex = -1;
    
    /**
     * Range bounds in seconds; both 0 means the "all" preset, which onAddHttpParam sends as empty
     * values.
     */
    private long mStartTime,mEndTime;
    
    /**
     * Upper bound for mEndTime in seconds; 0 disables the clamp in checkMaxTime.
     */
    private long mMaxTime;
    
    /**
     * When set, only the start time is sent under this key, replacing the separate start and end
     * keys.
     */
    private String mOneHttpKey;
    private String mHttpKeyStartTime = "time_start";
    private String mHttpKeyEndTime = "time_end";
    
    private Class<?> mCustomChooseDateActivityCls = ChooseStartAndEndTime2Activity.class;
    
    private List<String> mItems = new ArrayList<String>();
    private OnChooseTimeListener mListener;
    
    public TimeMenuActivityPlugin(OnChooseTimeListener listener){
    	mListener = listener;
    }
    
    @Override
    public void onAttachActivity(BaseActivity activity) {
    	super.onAttachActivity(activity);
    	// Before attachment the title view cannot be reached, so the first item becomes the
    	// default here; an existing choice only needs its title redrawn.
    	if(mSelectIndex == -1){
    		setDefaultItemIndex(0);
    	}else{
    		updateTitle();
    	}
    }
    
    public TimeMenuActivityPlugin setCustomTimeLaunchProvider(CustomTimeLaunchProvider provider){
    	mCustomTimeLaunchProvider = provider;
    	return this;
    }
    
    public TimeMenuActivityPlugin setOneHttpKey(String key){
    	mOneHttpKey = key;
    	return this;
    }
    
    public TimeMenuActivityPlugin setStartAndEndTimeHttpKey(String key_start,String key_end){
    	mHttpKeyStartTime = key_start;
        mHttpKeyEndTime = key_end;
        return this;
    }
    
    /**
     * Items are stored by display name, and updateTime later matches presets by comparing against
     * these same strings.
     */
    public TimeMenuActivityPlugin addChooseTime(int type){
    	mItems.add(WUtils.getString(type));
    	return this;
    }
    
    public TimeMenuActivityPlugin setDefaultItemIndex(int index){
    	String item = WUtils.getItem(index, mItems);
    	// The index is kept only when the item is a preset that updateTime recognises; an
    	// unrecognised item leaves the selection unchanged.
    	if(item != null && updateTime(item)){
    		mSelectIndex = index;
    		updateTitle();
    	}
    	return this;
    }
    
    public TimeMenuActivityPlugin setDefaultItem(int type){
    	return setDefaultItem(WUtils.getString(type));
    }
    
    public TimeMenuActivityPlugin setDefaultItem(String item){
    	if(updateTime(item)){
    		// indexOf gives -1 when the preset is valid but was never added, so the title then
    		// shows no item suffix.
    		mSelectIndex = mItems.indexOf(item);
    		updateTitle();
    	}
    	return this;
    }
    
    public TimeMenuActivityPlugin setDefaultItem(long startTime,long endTime){
    	// calculateTimeName overwrites mStartTime/mEndTime while testing presets, so the requested
    	// range is assigned only after it runs.
    	String selectStr = calculateTimeName(startTime, endTime);
    	mStartTime = startTime;
    	mEndTime = endTime;
    	if(TextUtils.isEmpty(selectStr)){
    		mSelectIndex = mItems.indexOf(WUtils.getString(R.string.custom_date));
    		updateTitle();
    	}else{
    		setDefaultItem(selectStr);
    	}
    	return this;
    }
    
    public TimeMenuActivityPlugin setCustomChooseDateActivityClass(Class<?> cls){
    	mCustomChooseDateActivityCls = cls;
    	return this;
    }
    
    /***
     * 最大时间（毫秒）；设置后结束时间不超过该时间，不设置则不限制
     * @param time
     * @return
     */
    public TimeMenuActivityPlugin setMaxTime(long time){
    	// Stored in seconds to match mEndTime; for example 1700000000500 ms becomes 1700000000.
    	mMaxTime = time/1000;
    	return this;
    }
    
    /**
     * The menu's items (their names), in order.
     */
    public List<String> getItems(){
    	// Returns the live list, so changes by the caller alter the menu.
    	return mItems;
    }
    
    public int getSelectIndex(){
    	return mSelectIndex;
    }
    
    public long getStartTime(){
    	return mStartTime;
    }
    
    public long getEndTime(){
    	return mEndTime;
    }
    
    public void chooseTime(final Activity activity){
    	boolean show = mItems.size() > 0;
        if(show){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Ensures a default choice exists so the dialog can show a checked entry.
            if(mSelectIndex == -1){
        		setDefaultItemIndex(0);
        	}
            final String[] items = new String[mItems.size()];
            mItems.toArray(items);
            
            // mSelectIndex may still be -1 here, which leaves no entry checked.
            builder.setSingleChoiceItems(items, mSelectIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is closed first, so a custom picker launched below opens without
                    // it on screen.
                    dialog.cancel();
                    if(which >=0 && which < items.length){
                    	String item = items[which];
                    	// A recognised preset is applied and reported immediately; a false result
                    	// means the name is not a preset and may be the custom-date entry.
                    	if(updateTime(item)){
                    		mSelectIndex = which;
                    		updateTitle();
                    		onTimeChoosed();
                    	}else{
                    		if(item.equals(WUtils.getString(R.string.custom_date))){
			            		// Without a provider the configured activity is started for a
			            		// result, and its answer arrives in onActivityResult.
			            		if(mCustomTimeLaunchProvider == null){
			        		    	Bundle bundle = new Bundle();
			        		    	bundle.putString("id", WUtils.getString(R.string.custom_date));
			        		    	SystemUtils.launchActivityForResult(activity, 
			        		    			mCustomChooseDateActivityCls, 
			        		    			bundle, mRequestCode_ChooseTime);
    		        		    }else{
    		        		    	// The provider gets the current range as defaults and must
    		        		    	// report its own result, for instance through setTime.
    		        		    	mCustomTimeLaunchProvider.onLaunchCustomTime(mActivity, mStartTime, mEndTime);
    		        		    }
                    		}
                    	}
                    }
                }
            });
            AlertDialog dialog = builder.create();
            // Tapping outside closes the menu without changing the range.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }
    
    /**
     * Finds which preset name produces exactly the given range, testing presets in order and
     * returning null when none match. Today is tested first by day comparison in milliseconds, so
     * any range with start and end on the current day is named today.
     */
    private String calculateTimeName(long startTime,long endTime){
    	long oTime = XApplication.getFixSystemTime();
		String timeName = null;
    	if(DateUtils.isDateDayEqual(oTime, startTime*1000) && DateUtils.isDateDayEqual(oTime, endTime*1000)){
    		timeName = WUtils.getString(R.string.today);
    	}else if(isTimeName(R.string.all,startTime,endTime)){
    		timeName = WUtils.getString(R.string.all);
    	}else if(isTimeName(R.string.yesterday, startTime, endTime)){
    		timeName = WUtils.getString(R.string.yesterday);
    	}else if(isTimeName(R.string.this_week,startTime,endTime)){
    		timeName = WUtils.getString(R.string.this_week);
    	}else if(isTimeName(R.string.last_week,startTime,endTime)){
    		timeName = WUtils.getString(R.string.last_week);
    	}else if(isTimeName(R.string.this_month,startTime,endTime)){
    		timeName = WUtils.getString(R.string.this_month);
    	}else if(isTimeName(R.string.last_month,startTime,endTime)){
    		timeName = WUtils.getString(R.string.last_month);
    	}else if(isTimeName(R.string.the_day_before_yesterday, startTime, endTime)){
    		timeName = WUtils.getString(R.string.the_day_before_yesterday);
    	}
    	return timeName;
    }
    
    /**
     * Works by applying the preset to mStartTime/mEndTime and comparing, so the fields are left
     * holding that preset's range; comparisons also see the mMaxTime clamp.
     */
    private boolean isTimeName(int ResId ,long startTime, long endTime){
    	updateTime(WUtils.getString(ResId));
    	return mStartTime == startTime && mEndTime == endTime;
    }
	
	/**
	 * Sets mStartTime/mEndTime in seconds for the preset with this display name and returns true,
	 * or returns false and leaves them unchanged for any other name, including the custom-date
	 * entry.
	 */
	protected boolean updateTime(String buttonName){
    	long time = XApplication.getFixSystemTime();
    	
    	if(buttonName.equals(WUtils.getString(R.string.all))){
    		
    		mStartTime = 0;
    		mEndTime = 0;
    
    	}else if(buttonName.equals(WUtils.getString(R.string.today))){
    		
    		mStartTime = WUtils.getDayZeroClockSecond(time);
    		mEndTime = WUtils.getDayLastSecond(time);
    		
    	}else if(buttonName.equals(WUtils.getString(R.string.yesterday))){
    		
    		time = DateUtils.getTimePrevDay(time);
    		mStartTime = WUtils.getDayZeroClockSecond(time);
    		mEndTime = WUtils.getDayLastSecond(time);
    		
    	}else if(buttonName.equals(WUtils.getString(R.string.this_week))){
    		
    		mStartTime = DateUtils.getWeekFirstDay(time)/1000;
    		mEndTime = DateUtils.getWeekLastDay(time)/1000;
    	
    	}else if(buttonName.equals(WUtils.getString(R.string.this_month))){
    		
    		mStartTime = DateUtils.getMonthFirstDay(time)/1000;
    		mEndTime = DateUtils.getMonthLastDay(time)/1000;
    		
    	}else if(buttonName.equals(WUtils.getString(R.string.last_month))){
    		
    		time = DateUtils.getTimePrevMonth(time);
    		mStartTime = DateUtils.getMonthFirstDay(time)/1000;
    		mEndTime = DateUtils.getMonthLastDay(time)/1000;
    		
    	}else if(buttonName.equals(WUtils.getString(R.string.this_quarter))){
    		
    		mStartTime = DateUtils.getQuarterFirstDay(time)/1000;
    		mEndTime = DateUtils.getQuarterLastDay(time)/1000;
    		
    	}else if(buttonName.equals(WUtils.getString(R.string.last_week))){
    	
    		time = DateUtils.getPrevWeek(time);
    		mStartTime = DateUtils.getWeekFirstDay(time)/1000;
    		mEndTime = DateUtils.getWeekLastDay(time)/1000;
    		
    	}else if(buttonName.equals(WUtils.getString(R.string.nearly_three_month))){
    		
    		// The shared per-thread calendar is reset with setTimeInMillis before each use, so
    		// earlier state does not leak in. Moving back two months and taking that month's start
    		// covers three calendar months ending now: in May it starts from March.
    		Calendar calendar = DateUtils.ThreadLocalCalendar.get();
    		calendar.setTimeInMillis(time);
    		calendar.add(Calendar.MONTH, -2);
    		mStartTime = DateUtils.getMonthFirstDay(calendar.getTimeInMillis())/1000;
    		mEndTime = time/1000;
    	
    	}else if(buttonName.equals(WUtils.getString(R.string.the_day_before_yesterday))){
    		// Calendar.add rolls over year boundaries, so on January 1 this lands on December 30
    		// of the previous year.
    		Calendar calendar = DateUtils.ThreadLocalCalendar.get();
        	calendar.setTimeInMillis(time);
        	calendar.add(Calendar.DAY_OF_YEAR, -2);
        	long oTime = calendar.getTimeInMillis();
        	mStartTime = WUtils.getDayZeroClockSecond(oTime);
        	mEndTime = WUtils.getDayLastSecond(oTime);
    	}else{
    		return false;
    	}
    	
    	// Every recognised preset is clamped, so a range like this month can end earlier than its
    	// last day when mMaxTime is set.
    	checkMaxTime();
    	
    	return true;
    }
    
    protected void checkMaxTime(){
    	// Only the end is clamped; a start later than mMaxTime is kept as is.
    	if(mMaxTime > 0 && mEndTime > mMaxTime){
	    	mEndTime = mMaxTime;
	    }
    }

	@Override
	public boolean onTabButtonClicked(TabButtonAdapter adapter, TabButtonAdapter.TabButtonInfo tabButtonInfo) {
		boolean handle = false;
        // Only the tab whose id equals the choose-time string opens the menu; returning false lets
        // other plugins handle other tabs.
        if(tabButtonInfo.getId().equals(WUtils.getString(R.string.choose_time))){
            chooseTime(mActivity);
            handle = true;
        }
        return handle;
	}
	
	@Override
	public void onAddHttpParam(HashMap<String, String> hm) {
		long start = mStartTime;
        long end = mEndTime;
        // With separate keys, the 0/0 "all" range is sent as empty strings rather than zeros.
        if(TextUtils.isEmpty(mOneHttpKey)){
        	if(start == 0 && end == 0){
	        	hm.put(mHttpKeyStartTime, "");
	            hm.put(mHttpKeyEndTime, "");
	        }else{
	            hm.put(mHttpKeyStartTime, String.valueOf(start));
	            hm.put(mHttpKeyEndTime, String.valueOf(end));
	        }
        }else{
        	hm.put(mOneHttpKey, String.valueOf(start));
        }
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores other request codes and cancelled results.
		if(requestCode == mRequestCode_ChooseTime && resultCode == Activity.RESULT_OK){
			DataContext search_param = WUtils.getReturnFindResult(data);

	    	// The custom entry is selected explicitly and setTime is told not to recalculate it,
	    	// so a result that happens to equal a preset still shows as custom.
	    	mSelectIndex = mItems.indexOf(WUtils.getString(R.string.custom_date));
	    	setTime(search_param.start_time, search_param.end_time,false);
	    }
	}
	
	public void setTime(long startTime,long endTime){
		setTime(startTime, endTime, true);
	}
	
	/**
	 * With updateSelectIndex true, the index is derived from the range, becoming the custom entry
	 * when no preset matches (or -1 if that entry is not listed).
	 */
	public void setTime(long startTime,long endTime,boolean updateSelectIndex){
		if(updateSelectIndex){
	    	String selectStr = calculateTimeName(startTime, endTime);
	    	if(TextUtils.isEmpty(selectStr)){
	    		mSelectIndex = mItems.indexOf(WUtils.getString(R.string.custom_date));
	    	}else{
	    		mSelectIndex = mItems.indexOf(selectStr);
	    	}
		}
    	// Assigned after calculateTimeName, which overwrites these fields during its checks.
    	mStartTime = startTime;
    	mEndTime = endTime;
    	updateTitle();
    	onTimeChoosed();
    }
	
	public void updateTitle(){
        if(mActivity != null)
    	if(mActivity.getBaseScreen() != null){
    		updateTitle(mActivity.getBaseScreen().getTextViewTitle());
    	}
    }
	
    public void updateTitle(TextView tv_title){
        if(tv_title != null){
        	// The title text seen on the first call is kept as the base, so later calls replace
        	// the bracketed suffix instead of adding another.
        	if(mTitle == null){
        		mTitle = String.valueOf(tv_title.getText());
        	}
            
        	StringBuffer sb = new StringBuffer(mTitle);
        	String item = WUtils.getItem(mSelectIndex, mItems);
        	// Today and yesterday show their date from mStartTime, other presets show their name,
        	// and the custom entry or no selection shows only the base title.
        	if(WUtils.getString(R.string.today).equals(item)
        			|| WUtils.getString(R.string.yesterday).equals(item)){
        		sb.append("(")
        		.append(DateFormatUtils.format(mStartTime, DateFormatUtils.getBarsMd()))
            	.append(")");
        	}else if(!TextUtils.isEmpty(item) 
        			&& !WUtils.getString(R.string.custom_date).equals(item)){
        		sb.append("(")
        		.append(item)
            	.append(")");
        	}
            tv_title.setText(sb);
        }
    }
    
    /**
     * The listener takes precedence; without one a PullToRefreshActivity is refreshed so it
     * reloads with the new range.
     */
    protected void onTimeChoosed(){
    	if(mListener != null){
    		mListener.onTimeChoosed(mStartTime, mEndTime);
    	}else if(mActivity != null && mActivity instanceof PullToRefreshActivity){
    		((PullToRefreshActivity)mActivity).startRefresh();
    	}
    }
}
