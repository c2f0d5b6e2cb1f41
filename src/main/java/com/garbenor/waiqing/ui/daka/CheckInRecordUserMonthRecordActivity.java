/*
 * Shows one user's check-in records for a chosen month as a pull-to-refresh list, with a row of
 * statistic filter items above a table that has one row per day. Picking a month in the date bar
 * clears the filter, restarts the refresh and retitles the screen. Each refresh sends the launch
 * intent's "id" as uid plus plugin-added parameters, including the selected filter type, to
 * "/attendance/classes/month". A successful result fills the statistic items, table headers and
 * rows. Tapping a day row or one of its cells opens the detail screen for that day.
 */
package com.garbenor.waiqing.ui.daka;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.pulltorefresh.AdapterEmptyChecker;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.daka.DakaRecord;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.statistic.CircleItem;
import com.garbenor.waiqing.ui.a.statistic.CircleItemAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.table.TableAdapter;
import com.garbenor.waiqing.utils.ChooseYMDateBar;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class CheckInRecordUserMonthRecordActivity extends PullToRefreshActivity 
	implements ChooseYMDateBar.OnChooseDateListener,View.OnClickListener{

	private ChooseYMDateBar mChooseDateBar;
	
	private SectionAdapter mSectionAdapter;
	private CircleItemAdapter mStatisticItemAdapter;
	private TableAdapter mTableAdapter;
	private DakaMonthTableAdapter mUserDakaTableAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setIsHideViewFirstLoad(true);
		super.onCreate(savedInstanceState);
		TabButtonAdapter tabAdapter = WUtils.initBottomTabUI(this);
		findViewById(R.id.xscreen_view).setBackgroundColor(getResources().getColor(R.color.bg_color_version2));
		
		mChooseDateBar = new ChooseYMDateBar().setIsLimit(true).create(this, tabAdapter, this);
		mEventManager.registerEventRunner("/attendance/classes/month", new SimpleGetDetailRunner(
				"/attendance/classes/month", UserRecordDetail.class));
		
		// mTableAdapter is only assigned in onCreateAdapter, so this relies on that having run
		// inside super.onCreate. No hideable adapter is passed, so the checker only reports
		// emptiness.
		mPullToRefreshPlugin.setAdapterEmptyChecker(
				new UserMonthAdapterEmptyChecker(mTableAdapter, null).setIsTable(true));
		updateTitle();
		// Adds "type" from the selected statistic item; with no selection, the request carries no
		// type filter.
		registerPlugin(new HttpParamActivityPlugin(){
			@Override
			public void onAddHttpParam(HashMap<String, String> httpParams) {
				CircleItem st = mStatisticItemAdapter.getSelectItem();
				if(st != null){
					httpParams.put("type", String.valueOf(st.type));
				}
			}
		});
		setNoResultText(getString(R.string.no_result_prefix) + getString(R.string.check_work_record));
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}

	/**
	 * Only "id" and "name" are read here, by buildHttpValues and updateTitle.
	 */
	public static Bundle buildLaunchBundle(String id,String name,long timeStamp){
		Bundle b = new Bundle();
		b.putString("name", name);
		b.putLong("time", timeStamp);
		b.putString("id", id);
		return b;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		mSectionAdapter = new SectionAdapter();
		mStatisticItemAdapter = DakaUtils.createDakaInfoStatisticAdapter(mSectionAdapter, this);
		
		mUserDakaTableAdapter = new DakaMonthTableAdapter();
		mTableAdapter = new TableAdapter(mUserDakaTableAdapter);
		mSectionAdapter.addSection(mTableAdapter);
		return mSectionAdapter;
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh("/attendance/classes/month", buildHttpValues());
	}
	
	public HashMap<String, String> buildHttpValues() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", getIntent().getStringExtra("id"));
		WUtils.buildHttpValuesByPlugin(this, params);
		return params;
	}

	@Override
	public void onDateChanged(long time) {
		// Clearing the selection drops the type filter from the next request and lets the next
		// successful load select the "all" item again.
		mStatisticItemAdapter.setSelectItem(null);
		startRefreshCancelPre();
		updateTitle();
	}

	public void updateTitle() {
		// getChooseTime is in milliseconds (launchDayDetail feeds it to setTimeInMillis), so it is
		// divided by 1000 for DateFormatUtils.format.
		mTextViewTitle.setText(getString(R.string.daka_user_month_record_title,
				getIntent().getStringExtra("name"),DateFormatUtils.format(mChooseDateBar.getChooseTime() / 1000,DateFormatUtils.getYM())));
	}
	
	@Override
	public void onClick(View v) {
		// Two tag routes reach here: a row-name view is tagged with its DakaMonthRecord directly,
		// while a cell carries a DakaRecordItem as its main tag and the record under R.id.viewBg.
		Object o = v.getTag();
		if(o != null){
			if(o instanceof DakaRecord.DakaRecordItem){
				Object dakaTagObj = v.getTag(R.id.viewBg);
				if(dakaTagObj != null && dakaTagObj instanceof DakaMonthRecord){
					launchDayDetail((DakaMonthRecord) dakaTagObj);
				}
			}else if(o instanceof DakaMonthRecord){
				launchDayDetail((DakaMonthRecord)o);
			}
		}
	}
	
	private void launchDayDetail(DakaMonthRecord record){
		// Keeps the year, month and time of day of the chosen month and swaps in the record's day.
		// For example, a chosen time in March with day "15" opens March 15, passed on in seconds.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mChooseDateBar.getChooseTime());
		calendar.set(Calendar.DAY_OF_MONTH, SystemUtils.safeParseInt(record.day));
		CheckInRecordDetailActivity.launch(this, calendar.getTimeInMillis() / 1000);
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if("/attendance/classes/month".equals(event.getStringCode())){
			if(event.isSuccess()){
				mSectionAdapter.setIsShow(true);
				UserRecordDetail detail = event.findReturnParam(UserRecordDetail.class);
				// If the first stat item has type > 0, a synthetic "all" item of type 0 is put in
				// front and later selected. If the first item already has type 0, it is reused. An
				// empty list leaves allItem null and nothing is inserted.
				CircleItem allItem = WUtils.getItem(0, detail.stat);
				if(allItem != null && allItem.type > 0){
					allItem = new CircleItem();
					allItem.type = 0;
					allItem.name = getString(R.string.daka_all_detail);
					detail.stat.add(0, allItem);
				}
				mStatisticItemAdapter.replaceAll(detail.stat);
				// An existing selection is kept across refreshes, so only the first load or a
				// month change falls back to "all".
				if(mStatisticItemAdapter.getSelectItem() == null){
					mStatisticItemAdapter.setSelectItem(allItem);
				}
				mUserDakaTableAdapter.setHeaderTitleList(detail.headers);
				mUserDakaTableAdapter.replaceAll(detail.list);
				checkNoResult();
			}else{
				try {
					// A failure that is not an XHttpException throws on the cast, and the catch
					// swallows it, leaving the screen unchanged.
					int code = ((XHttpException)event.getFailException()).getErrorId();
					// Only error id 80004 clears both adapters and hides the section; other errors
					// keep the previous data on screen.
					if(code == 80004){
						mStatisticItemAdapter.clear();
						mUserDakaTableAdapter.clear();
						mSectionAdapter.setIsShow(false);
						checkNoResult();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * JSON shape: "type_list" gives the filter items, "title_list" the table column headers, and
	 * "list" one record per day.
	 */
	public static class UserRecordDetail{
		@JsonAnnotation(jsonKey = "type_list",listItem = CircleItem.class)
		List<CircleItem> stat = new ArrayList<CircleItem>();
		@JsonAnnotation(jsonKey = "title_list",listItem = String.class)
		List<String> headers = new ArrayList<String>();
		@JsonAnnotation(listItem = DakaMonthRecord.class)
		List<DakaMonthRecord> list = new ArrayList<DakaMonthRecord>();
	}
	
	/**
	 * day is parsed as the day of the month in launchDayDetail.
	 */
	public static class DakaMonthRecord extends DakaRecord{
		String day;
	}
	
	private class DakaMonthTableAdapter extends DakaBaseTableAdapter<DakaMonthRecord>{

		@Override
		protected void onUpdateRowName(View convertView, TextView tv, int position) {
			super.onUpdateRowName(convertView, tv, position);
			// -1 is the header row
			if(position == -1){
				tv.setText(R.string.date);
			}else{
				DakaMonthRecord record = mItems.get(position);
				tv.setText(record.day);
				// The row's own view gets the record as its main tag, which onClick's second
				// branch handles.
				convertView.setTag(record);
				convertView.setOnClickListener(CheckInRecordUserMonthRecordActivity.this);
			}
		}

		@Override
		public void onUpdateDakaItemView(int col, TextView tv,
				DakaRecord.DakaRecordItem item) {
			super.onUpdateDakaItemView(col, tv, item);
			DakaMonthRecord record = mItems.get(col);
			// The record sits under R.id.viewBg because the cell's main tag already holds a
			// DakaRecordItem.
			tv.setTag(R.id.viewBg, record);
			tv.setOnClickListener(CheckInRecordUserMonthRecordActivity.this);
		}
		
	}
	
	/**
	 * The pull-to-refresh plugin asks this checker whether to show the no-result view. In table
	 * mode the header row is not counted, and an optional hideable adapter is shown or hidden to
	 * match.
	 */
	static class UserMonthAdapterEmptyChecker implements AdapterEmptyChecker{
		ListAdapter mCheckCountAdapter;
		HideableAdapter mHideAdapter;
			
		public UserMonthAdapterEmptyChecker(ListAdapter checkCountAdapter,HideableAdapter hideAdapter) {
			super();
			mCheckCountAdapter = checkCountAdapter;
			mHideAdapter = hideAdapter;
		}

		boolean mIsTable;
			
		public UserMonthAdapterEmptyChecker setIsTable(boolean is){
			mIsTable = is;
			return this;
		}
		
		@Override
		public boolean onCheckAdapterEmpty(PullToRefreshPlugin plugin) {
			int count = mCheckCountAdapter.getCount();
			if(mIsTable){
				// The table's count includes its header row, so a count of 1 (header only) becomes
				// 0 and is treated as empty.
				count--;// 减去表头
			}
			// Returning true means empty. Any given hideable adapter is hidden when empty and
			// shown otherwise.
			if(count <= 0){
				if(mHideAdapter != null){
					mHideAdapter.setIsShow(false);
				}
				return true;
			}
			if(mHideAdapter != null){
				mHideAdapter.setIsShow(true);
			}
			return false;
		}
	}
}
