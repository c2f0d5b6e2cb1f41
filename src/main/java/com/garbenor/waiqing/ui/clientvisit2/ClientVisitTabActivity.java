/*
 * Customizes the inherited client-visit tab screen. It supplies the plan-tab configuration, the
 * intents for the time-based and org-based tabs, the people/client search screen and the icon on
 * the title's right button. The nested ListActivityPlugin wraps a list's adapter so that a
 * statistics header section sits above the list rows. The header stays hidden until a successful
 * one-time refresh returns ClientVisitStatistics. On that refresh the plugin clears the function's
 * unread marker, turns the request's date-range type into a label plus start and end strings, and
 * passes them to the header.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.ui.a.plan.PlanViewPagerActivityConfiguration;
import com.garbenor.waiqing.ui.clientvisit2.adapter.CountAdapter;
import com.garbenor.waiqing.ui.clientvisit2.entity.ClientVisitStatistics;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class ClientVisitTabActivity extends com.garbenor.waiqing.ui.clientvisit.ClientVisitTabActivity{

	@Override
	public PlanViewPagerActivityConfiguration onCreatePlanViewPagerActivityConfiguration() {
		return new PlanViewPagerActivityConfiguration(true)
				.setPlanActivityClass(PlanVisitActivity.class)
				.setPlanActivityTabText(getString(R.string.visit_schedule));
	}
	
	@Override
	protected void updateTitleRightButton(){
		// The filter icon appears only when the record tab is current and its intent targets
		// ClientVisitActivity; every other tab or target gets the search icon.
		if (getString(R.string.clientvisit_record).equals(getCurrentTabId())) {
			if(getIntent(getCurrentPos()).getComponent().getClassName().equals(ClientVisitActivity.class.getName())){
				((ImageView)mViewTitleRight).setImageResource(R.drawable.nav2_btn_filter_w);
			}else{
				((ImageView)mViewTitleRight).setImageResource(R.drawable.nav_btn_search_w);
			}
		}else{
			((ImageView)mViewTitleRight).setImageResource(R.drawable.nav_btn_search_w);
		}
	}

	@Override
	public void requestGetAuth() {
		// Starts the auth request as a refresh event whose only argument is the fixed string
		// "112".
		pushRefreshEvent(WQEventCode.HTTP_GetAuth, new Object[]{"112"});
	}
	
	@Override
	public Intent createTimeTypeIntent() {
		Intent it = new Intent(this, ClientVisitActivity.class);
		// Attaches ListActivityPlugin by class name, so the time-type list gets the statistics
		// header built below.
		SystemUtils.addPluginClassName(it, ListActivityPlugin.class);
		return it;
	}

	@Override
	public Intent createOrgTypeIntent() {
		return new Intent(this, ClientVisitUserActivity.class);
	}

	/**
	 * 搜索客户和人员
	 */
	@Override
	protected Class<? extends BaseActivity> searchPeopleAndClientActivityClass() {
		return SearchPeopleActivity.class;
	}
	
	/**
	 * Wraps a pull-to-refresh list's adapter and listens to its refresh status so the header can
	 * be filled once the data arrives.
	 */
	public static class ListActivityPlugin extends ActivityPlugin<BaseActivity> implements PullToRefreshPlugin.AdapterCreatorPlugin,PullToRefreshPlugin.PullToRefeshStatusListener{
		
		private CountAdapter mCountAdapter;
		
		@Override
		public ListAdapter onWrapAdapter(final PullToRefreshPlugin<?> plugin,ListAdapter baseAdapter) {
			// The count adapter is added first so that it is the top section, above the list rows;
			// it starts hidden.
			SectionAdapter sectionAdapter = new SectionAdapter();
			mCountAdapter = new CountAdapter(mActivity);
			mCountAdapter.setIsShow(false);
			// Registering here is what routes the refresh callbacks below to this plugin.
			plugin.addPullToRefreshStatusListener(this);
			sectionAdapter.addSection(mCountAdapter);
			// The wrapped adapter must be a BaseAdapter, or this cast throws.
			sectionAdapter.addSection((BaseAdapter)baseAdapter);
			return sectionAdapter;
		}
		
		/**
		 * Only the one-time refresh end drives the header, so this callback and the two load
		 * callbacks below do nothing.
		 */
		@Override
		public void onRefreshEventEnd(Event event) {
		}

		@Override
		public void onBottomLoadEventEnd(Event event) {
		}
		
		@Override
		public void onPullUpLoadEventEnd(Event event) {
		}
		

		@Override
		@SuppressWarnings("unchecked")
		public void onOneRefreshEventEnd(Event event) {
			// A failed refresh leaves the header unchanged, hidden if it was never shown.
			if (event.isSuccess()) {
				WQApplication.clearFunctionSubUnread(WUtils.getFunId(mActivity));
				try {
					ClientVisitStatistics clientVisitStatistics = event.findReturnParam(ClientVisitStatistics.class);
					if(clientVisitStatistics != null){
						// The request's parameter map carries the range type and its start and end
						// dates under these keys.
						HashMap<String, String> map = event.findParam(HashMap.class);
						String time_type = map.get("startVisitDate_type");
						String str1 = map.get("startVisitDate");
						String str2 = map.get("endVisitDate");
						String date = "";
						// Each known range type maps to its localized label while keeping the
						// request's own dates; for example, "curweek" gives the this-week label.
						if ("today".equals(time_type)) {
							date = WUtils.getString(com.garbenor.waiqing_core.R.string.today);
						}else if ("yesterday".equals(time_type)) {
							date = WUtils.getString(com.garbenor.waiqing_core.R.string.yesterday);
						}else if ("curweek".equals(time_type)) {
							date = WUtils.getString(com.garbenor.waiqing_core.R.string.this_week);
						}else if ("last_week".equals(time_type)) {
							date = WUtils.getString(com.garbenor.waiqing_core.R.string.last_week);
						}else if ("last_month".equals(time_type)) {
							date = WUtils.getString(com.garbenor.waiqing_core.R.string.last_month);
						}else if ("curmonth".equals(time_type)) {
							date = WUtils.getString(com.garbenor.waiqing_core.R.string.this_month);
						}else if ("curquarter".equals(time_type)) {
							date = WUtils.getString(com.garbenor.waiqing_core.R.string.this_quarter);
						}else if ("time".equals(time_type)) {
							date = WUtils.getString(com.garbenor.waiqing_core.R.string.custom);
						}else {
							SimpleDateFormat sdf = new SimpleDateFormat(WUtils.getString(R.string.locus_realtimereview_yearmonthdayx));
							date = WUtils.getString(com.garbenor.waiqing_core.R.string.all);
							str1 = clientVisitStatistics.earliestVisitDate;
							str2 = WUtils.getString(com.garbenor.waiqing_core.R.string.today);
						}
						// For week, month, quarter and custom ranges, the first five characters
						// are dropped from both ends, so a ten-character value keeps its last
						// five. Today, yesterday and the all-time range keep their full strings.
						if (!TextUtils.isEmpty(str1) && str1.length() > 5) {
							if ("curweek".equals(time_type) || "last_week".equals(time_type) || "last_month".equals(time_type) || "curmonth".equals(time_type) || "curquarter".equals(time_type) || "time".equals(time_type)){
								str1 = str1.substring(5);
								str2 = str2.substring(5);
							}
						}
						mCountAdapter.setIsShow(true);
						mCountAdapter.setValue(date, str1, str2, clientVisitStatistics);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
