/*
 * Shows one day's check-in records: a row of statistic circles above a table with one row per
 * user. The data is loaded under EVENT_CODE for the date chosen in the day bar and the active
 * filters. Clicking a circle writes a status into the "status" filter and refreshes.
 * buildHttpValues then translates that filter value into the status sent with the request, and
 * reselects the matching circle. onEventRunEnd fills the circles and the table from the parsed
 * DayDetail, and clears both on one specific server error.
 */
package com.garbenor.waiqing.ui.daka;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.daka.DakaRecord;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.ActivityFindReceiver;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.SimpleRefreshActivityPlugin;
import com.garbenor.waiqing.ui.a.statistic.CircleItem;
import com.garbenor.waiqing.ui.a.statistic.CircleItemAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.table.TableAdapter;
import com.garbenor.waiqing.utils.ChooseYMDDateBar;
import com.garbenor.waiqing.utils.ChooseYMDateBar;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckInRecordTodayDetailActivity extends PullToRefreshActivity implements ChooseYMDateBar.OnChooseDateListener{
	
	private DakaUserRecordTableAdapter mUserInfoTableAdapter;
	private TableAdapter mTableAdapter;
	private SectionAdapter mSectionAdapter;
	
	private CircleItemAdapter mStatisticItemAdapter;
	
	private ChooseYMDateBar mChooseDateBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setIsHideViewFirstLoad(true);
		
		TabButtonAdapter tabAdapter = WUtils.initBottomTabUI(this);
		findViewById(R.id.xscreen_view).setBackgroundColor(getResources().getColor(R.color.bg_color_version2));
		
		// Day date bar with this activity as listener, so picking a date ends up in onDateChanged.
		mChooseDateBar = new ChooseYMDDateBar("day").setIsStringHttpValue(true).setIsLimit(true).create(this, tabAdapter, this);
		
		mPullToRefreshPlugin.setAdapterEmptyChecker(new CheckInRecordUserMonthRecordActivity.UserMonthAdapterEmptyChecker(mTableAdapter, null)
		.setIsTable(true));
		
		setNoResultTextId(R.string.daka_today_detail_no_result);
		// Results for EVENT_CODE are parsed into DayDetail, which onEventRunEnd reads back with
		// findReturnParam.
		mEventManager.registerEventRunner(EVENT_CODE, new SimpleGetDetailRunner(EVENT_CODE, DayDetail.class));
		registerPlugin(new CheckInRecordFindActivityPlugin(tabAdapter));
		
		registerPlugin(new SimpleRefreshActivityPlugin(mPullToRefreshPlugin));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		
		mSectionAdapter = new SectionAdapter();
		mStatisticItemAdapter = DakaUtils.createDakaInfoStatisticAdapter(mSectionAdapter, this);
		
		// A circle click turns its type into a status filter and reloads; the clicked view's tag
		// must hold the CircleItem.
		mStatisticItemAdapter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Object obj = v.getTag();
				if(obj == null || !(obj instanceof CircleItem)){
					return;
				}
				CircleItem ci = (CircleItem) obj;
				// Clicking the circle that is already selected does not reload.
				if(ci.equals((CircleItem)mStatisticItemAdapter.getSelectItem())){
					return;
				}
				
				// A category circle with no records cannot be chosen; the all circle, with a type
				// of 0 or below, always can.
				if(ci.type > 0 && ci.num <= 0){
					return;
				}
				
				ActivityFindReceiver receiver = WUtils.getSinglePlugin(CheckInRecordTodayDetailActivity.this, ActivityFindReceiver.class);
				for(FilterItem fi : receiver.getAllFilterItems()){
					if("status".equals(fi.getId())){
						// statistic item types and filter status values are numbered differently
						int status = ci.type;
						// Rotates the three replenish types forward (3→4, 4→5, 5→3), and
						// buildHttpValues rotates them back, so the request ends up with the
						// clicked type. Other positive types pass unchanged, and a type of 0 or
						// below clears the filter.
						if(status > 0){
							if(status == CheckInRecordTodayDetailActivity.status_replenish){
								status = CheckInRecordTodayDetailActivity.status_replenish_out;
							}else if(status == CheckInRecordTodayDetailActivity.status_replenish_out){
								status = CheckInRecordTodayDetailActivity.status_replenish_post;
							}else if(status == CheckInRecordTodayDetailActivity.status_replenish_post){
								status = CheckInRecordTodayDetailActivity.status_replenish;
							}
							
							fi.setCurrentFilterData(new DataContext(String.valueOf(status)));
						}else{
							fi.setCurrentFilterData(null);
						}	
						break;
					}
				}	
				
				// buildHttpValues selects a circle again from the filter value during this
				// refresh.
				mStatisticItemAdapter.setSelectItem(ci);
				startRefresh();
			}
		});
		
		// mUserInfoTableAdapter is only assigned here, so the table callbacks and onEventRunEnd
		// rely on onCreateAdapter having run.
		mTableAdapter = new TableAdapter(mUserInfoTableAdapter = new DakaUserRecordTableAdapter());
		mSectionAdapter.addSection(mTableAdapter);
		return mSectionAdapter;
	}

	@Override
	public void onDateChanged(long time) {
		// Clearing the selection lets the next load pick a circle again for the new day; the
		// status filter itself is kept.
		mStatisticItemAdapter.setSelectItem(null);
		startRefreshCancelPre();
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh(EVENT_CODE,buildHttpValues());
	}
	
	/**
	 * Collects the parameters of every plugin, then rewrites "status" and selects the circle of
	 * that type. Example: clicking circle 3 stores filter 4; here 4 becomes 3, the request carries
	 * status 3, and circle 3 is selected again. Values outside 3 to 5 are sent and matched as they
	 * are.
	 */
	public final HashMap<String, String> buildHttpValues(){
		HashMap<String, String> httpValues = new HashMap<String, String>();
		
		WUtils.buildHttpValuesByPlugin(this, httpValues);
		
		ActivityFindReceiver receiver = WUtils.getSinglePlugin(this, ActivityFindReceiver.class);
		for(FilterItem fi : receiver.getAllFilterItems()){
			if("status".equals(fi.getId())){
				// map the filter status back to the value the server and the statistic items use
				int status = SystemUtils.safeParseInt(httpValues.get("status"));
				if(status == CheckInRecordTodayDetailActivity.status_replenish){
					status = CheckInRecordTodayDetailActivity.status_replenish_post;
					httpValues.put("status", String.valueOf(status));
				}else if(status == CheckInRecordTodayDetailActivity.status_replenish_out){
					status = CheckInRecordTodayDetailActivity.status_replenish;
					httpValues.put("status", String.valueOf(status));
				}else if(status == CheckInRecordTodayDetailActivity.status_replenish_post){
					status = CheckInRecordTodayDetailActivity.status_replenish_out;
					httpValues.put("status", String.valueOf(status));
				}
				
				// If no circle has this type, the previous selection stays.
				for(CircleItem ci : mStatisticItemAdapter.getAllItem()){
					if(ci.type == status){
						mStatisticItemAdapter.setSelectItem(ci);
						break;
					}
				}
			}
		}		
		
		return httpValues;
	}
	
	/**
	 * Statistic types of the three replenish categories, which the two mappings above rotate
	 * among.
	 */
	private static final int status_replenish = 3;
	private static final int status_replenish_out = 4;
	private static final int status_replenish_post = 5;
	
	@Override
	public void onEventRunEnd(Event evt) {
		super.onEventRunEnd(evt);
		if(EVENT_CODE.equals(evt.getStringCode())){
			if(evt.isSuccess()){
				mSectionAdapter.setIsShow(true);
				DayDetail dayDetail = evt.findReturnParam(DayDetail.class);
				// A null summary leaves the circles of the previous load in place.
				if(dayDetail.summary != null){
					List<CircleItem> cis = dayDetail.summary;
					CircleItem ci = WUtils.getItem(0, cis);
					// Makes the list start with an all circle of type 0. One is inserted when the
					// list is empty or its first circle has a positive type; otherwise the first
					// circle serves.
					if(ci == null || ci.type > 0){
						ci = new CircleItem();
						ci.type = 0;
						ci.name = getString(R.string.daka_all_detail);
						cis.add(0, ci);
					}
					mStatisticItemAdapter.replaceAll(cis);
					// A selection made by a click or by buildHttpValues is kept; otherwise the all
					// circle is selected.
					if(mStatisticItemAdapter.getSelectItem() == null){
						mStatisticItemAdapter.setSelectItem(ci);
					}
				}
				
				mUserInfoTableAdapter.setHeaderTitleList(dayDetail.headers);
				mUserInfoTableAdapter.replaceAll(dayDetail.list);
				
				checkNoResult();
			}else{
				try {
					// Only error id 80004 clears the circles and table and hides the section, and
					// other failures keep the last data. A failure that is not an XHttpException
					// throws on the cast and is caught below.
					if(((XHttpException)evt.getFailException()).getErrorId() == 80004){
						mStatisticItemAdapter.clear();
						mUserInfoTableAdapter.clear();
						mSectionAdapter.setIsShow(false);
						checkNoResult();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private class DakaUserRecordTableAdapter extends DakaBaseTableAdapter<UserDakaRecord>{
		
		@Override
		protected void onUpdateRowName(View v, TextView tv, int row) {
			super.onUpdateRowName(v, tv, row);
			// row -1 is the header row
			if(row == -1){
				// The chosen time is in milliseconds; dividing by 1000 gives the seconds passed
				// here and to CheckInRecordDetailActivity.launch.
				tv.setText(DateFormatUtils.format(mChooseDateBar.getChooseTime()/1000, DateFormatUtils.getMd()));
			}else{
				UserDakaRecord udr = mItems.get(row);
				tv.setText(udr.uname);
				// The record is stored under the viewBg tag key, which onClick reads to open that
				// user's detail.
				v.setTag(R.id.viewBg, udr);
				v.setOnClickListener(this);
			}
		}

		@Override
		public void onUpdateDakaItemView(int row ,TextView dakaItemView,
				DakaRecord.DakaRecordItem dri) {
			super.onUpdateDakaItemView(row ,dakaItemView, dri);
			// Empty cells lose their listener, so only cells holding a record open the detail.
			if(dri == null){
				dakaItemView.setOnClickListener(null);
				return;
			}
			dakaItemView.setTag(R.id.viewBg, getItem(row));
			dakaItemView.setOnClickListener(this);
			
		}

		@Override
		public void onClick(View v) {
			Object obj = v.getTag(R.id.viewBg);
			if(obj != null && obj instanceof UserDakaRecord){
				UserDakaRecord udr = (UserDakaRecord) obj;
				CheckInRecordDetailActivity.launch(CheckInRecordTodayDetailActivity.this, mChooseDateBar.getChooseTime()/1000, udr.uid);
			}
		}
	}
	
	private static class UserDakaRecord extends DakaRecord{
		@JsonAnnotation(jsonKey="user_name")
		String uname;
		String uid;
	}
	
	/**
	 * summary has no default and may stay null, while headers and list start as empty lists.
	 */
	private static class DayDetail{
		@JsonAnnotation(jsonKey = "type_list", listItem = CircleItem.class)
		List<CircleItem> summary;
		@JsonAnnotation(jsonKey = "title_list", listItem = String.class)
		List<String> headers = new ArrayList<String>();
		@JsonAnnotation(listItem = UserDakaRecord.class)
		List<UserDakaRecord> list = new ArrayList<CheckInRecordTodayDetailActivity.UserDakaRecord>();
	}
	
	/**
	 * Key of the registered runner, also compared in onEventRunEnd to pick this activity's
	 * results.
	 */
	public static final String EVENT_CODE = "/attendance/classes/day";
	
}
