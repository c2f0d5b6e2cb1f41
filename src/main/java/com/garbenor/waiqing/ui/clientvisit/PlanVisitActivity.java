/*
 * onCreateLevelHandler finds the calendar, registers the list and org runners, and registers the
 * plan list plugin built around a PlanListPullToRefreshPlugin. onCreate then hooks the calendar
 * listeners, adds the route button and, for a positive plan type, the edit and add buttons, and
 * registers the activity itself as a plugin. The plugin reports the chosen user through
 * onPlanListUserSelect. Each successful list refresh stores the PlanStatistic and redraws the
 * calendar, so its day dots follow has_plan. Client taps and the route button read the section
 * adapter that the pull-to-refresh plugin created.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.adapter.DataGroupAdapter;
import com.garbenor.waiqing.ui.a.plan.PlanClient;
import com.garbenor.waiqing.ui.a.plan.PlanClientGroupAdapter;
import com.garbenor.waiqing.ui.a.plan.PlanClientGroupProtocol;
import com.garbenor.waiqing.ui.a.plan.PlanListMultiLevelActivityPlugin;
import com.garbenor.waiqing.ui.a.plan.PlanListOrgAdapter;
import com.garbenor.waiqing.ui.a.plan.PlanOrgItem;
import com.garbenor.waiqing.ui.a.plan.PlanStatistic;
import com.garbenor.waiqing.ui.a.plan.PlanStatisticAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonClickActivityPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.CalendarMonthWeekView;
import com.garbenor.waiqing.view.MonthView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The visit plan screen (the plan tab of the visit function): a calendar over the org levels of
 * the function's plan people (PlanVisitOrg); a user opens the user's plan of the chosen day
 * (PlanVisitList: the plan's sections of clients and its statistic) through the
 * PlanListMultiLevelActivityPlugin. A client of the user's own plan of today opens the visit's
 * fill screen; the route button shows the day's clients on the map (PlanVisitRouteActivity).
 */
public class PlanVisitActivity extends BaseUserMultiLevelActivity implements
		CalendarMonthWeekView.OnTimeChooseListener,
		MonthView.OnDayViewUpdater,
		PlanListMultiLevelActivityPlugin.OnPlanListUserSelectPlugin,
		TabButtonClickActivityPlugin{
	
	/**
	 * Found in onCreateLevelHandler; onCreate's listener calls rely on that having run first.
	 */
	protected CalendarMonthWeekView mMonthWeekView;
	
	/**
	 * Created by createPlanListPullToRefreshPlugin and handed to the plan list plugin.
	 */
	protected PlanListMultiLevelActivityPlugin.PlanListPullToRefreshPlugin mPlanListPullToRefreshPlugin;
	
	/**
	 * Set when the pull-to-refresh plugin asks for its statistic adapter.
	 */
	protected PlanStatisticAdapter mHeadStatisticAdapter;
	
	/**
	 * Set when the plugin asks for its group adapter; the route button reads its sections.
	 */
	protected PlanClientGroupAdapter mPlanVisitSectionAdapter;
	
	/**
	 * The statistic of the last successful refresh; null before one, which leaves every day
	 * without a dot.
	 */
	protected PlanStatistic mHeadStatistic;
	
	/**
	 * Set by onPlanListUserSelect; it decides whether a client tap may open the fill screen, and
	 * the route screen gets it.
	 */
	protected String mCurrentUid;
	
	protected String mCurrentUName;
	
	/** Whether the plan list is the chosen day's week rather than the day. */
	protected boolean mIsWeekTime;
	
	private PlanListMultiLevelActivityPlugin mPlanListPlugin;
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.planvisit_activity;
		ba.mTitleTextStringId = R.string.visit_plan;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Chosen times come to onTimeChoosed, and each day view is redrawn through
		// onUpdateDayView.
		mMonthWeekView.addOnTimeChooseListener(this);
		mMonthWeekView.addOnDayViewUpdater(this);
		if(getTabButtonAdapter() != null){
			getTabButtonAdapter().addItem(R.string.route, R.drawable.tab_btn_path);
			// Edit and add appear only for a plan type above 0; route is added whenever there is a
			// tab button adapter.
			if(WUtils.getPlanType(this) > 0){
				getTabButtonAdapter().addItem(new TabButtonAdapter.TabButtonInfo(getString(R.string.edit), R.drawable.tab_btn_edit));
				getTabButtonAdapter().addItem(new TabButtonAdapter.TabButtonInfo(getString(R.string.visit_plan_add), R.drawable.tab_btn_plus));
			}
		}
		// The activity is registered as a plugin, as its tab-button and user-select interfaces are
		// plugin types.
		registerPlugin(this);
	}
	
	@Override
	public LevelHandler onCreateLevelHandler() {
		// Runs inside super.onCreate, before the root level: the plan list plugin answers the
		// level data and the user clicks from the start.
		mMonthWeekView = (CalendarMonthWeekView) findViewById(R.id.mv);
		// Runners and the plan list plugin go in before super.onCreateLevelHandler builds the
		// handler.
		registerEventRunner();
		registerPlugin(mPlanListPlugin = createPlanListMultiLevelActivityPlugin());
		return super.onCreateLevelHandler();
	}
	
	protected void registerEventRunner(){
		ClientVisitURL url = ClientVisitUtils.getUrlProvider(WUtils.getFunId(this));
		// One runner reads both types from the reply: PlanVisitSection groups and a PlanStatistic,
		// which onRefreshEventEnd picks out.
		mEventManager.registerEventRunner(url.PlanVisitList,
				new SimpleGetListRunner(url.PlanVisitList, PlanVisitSection.class).addItemClass(PlanStatistic.class));
		mEventManager.registerEventRunner(url.PlanVisitOrg,
				new SimpleMultiLevelHttpRunner(url.PlanVisitOrg, PlanOrgItem.class));
	}
	
	protected PlanListMultiLevelActivityPlugin createPlanListMultiLevelActivityPlugin(){
		ClientVisitURL url = ClientVisitUtils.getUrlProvider(WUtils.getFunId(this));
		// Adding, editing or deleting a plan and deleting a client each refresh the whole list;
		// edit and route are tied to the plan list through addTabBtnIdEnableByPlanList, edit with
		// setEnableByEdit on.
		return new PlanListMultiLevelActivityPlugin(mPlanListPullToRefreshPlugin = createPlanListPullToRefreshPlugin())
				.bindRefreshAllEventCode(url.PlanVisitAddPlan)
				.bindRefreshAllEventCode(url.PlanVisitModifyPlan)
				.bindRefreshAllEventCode(url.PlanVisitDeletePlan)
				.bindRefreshAllEventCode(url.PlanVisitDeleteClient)
				.setGetOrgEventCode(url.PlanVisitOrg)
				.setSearchInfo(url.PlanVisitSearch)
				.setLaunchAddPlanActivityClass(PlanVisitAddActivity.class)
				.addTabBtnIdEnableByPlanList(new PlanListMultiLevelActivityPlugin.TabBtnEnableInfo(getString(R.string.edit)).setEnableByEdit(true))
				.addTabBtnIdEnableByPlanList(getString(R.string.route))
				.setUseViewType(true);
	}
	
	protected PlanListMultiLevelActivityPlugin.PlanListPullToRefreshPlugin createPlanListPullToRefreshPlugin(){
		return new PlanListMultiLevelActivityPlugin.PlanListPullToRefreshPlugin() {
			
			@Override
			public PlanStatisticAdapter onCreatePlanStatisticAdapter(BaseUserMultiLevelActivity activity) {
				// Kept in a field as well as returned.
				return mHeadStatisticAdapter = new PlanStatisticAdapter(activity);
			}
			
			@Override
			public PlanClientGroupAdapter onCreatePlanClientGroupAdapter(BaseUserMultiLevelActivity activity) {
				// Sections draw through SectionAdapter, and each section's clients through
				// ClientAdapter.
				mPlanVisitSectionAdapter = new SectionAdapter();
				mPlanVisitSectionAdapter.setItemAdaper(new ClientAdapter());
				return mPlanVisitSectionAdapter;
			}
			
			@Override
			public void onPullDownToRefresh() {
				// Posts the list path with the values from buildHttpValues, taking the function id
				// from the plugin's mActivity.
				pushEventRefresh(ClientVisitUtils.getUrlProvider(WUtils.getFunId(mActivity)).PlanVisitList,
						buildHttpValues());
			}
			
			@Override
			protected void onRefreshEventEnd(Event event) {
				super.onRefreshEventEnd(event);
				// A failed refresh keeps the previous statistic and so the previous dots.
				if(event.isSuccess()){
					mHeadStatistic = event.findReturnParam(PlanStatistic.class);
					// Redraws the month so onUpdateDayView reads the new has_plan.
					mMonthWeekView.updateMonthView();
				}
			}
		};
	}
	
	@Override
	public Class<?> getItemClass() {
		return PlanOrgItem.class;
	}
	
	@Override
	protected BaseUserAdapter onCreateUserAdapter() {
		return new PlanListOrgAdapter(this);
	}
	
	@Override
	public void onPlanListUserSelect(String uid, String uname) {
		mCurrentUid = uid;
		mCurrentUName = uname;
	}
	
	/**
	 * Left empty; choosing a time triggers nothing in this class.
	 */
	@Override
	public void onTimeChoosed(long time) {
	}
	
	/**
	 * A dot on the days of the month the shown plan has visits on (the statistic's has_plan, day
	 * starts in seconds).
	 */
	@Override
	public void onUpdateDayView(long dayTime, View dayView) {
		View dot = dayView.findViewById(R.id.ivDot);
		if(dot != null){
			// Days match by their midnight in seconds as a string, e.g. a day starting at
			// 1700000000 s gets a dot when has_plan holds "1700000000".
			boolean has = mHeadStatistic != null && mHeadStatistic.has_plan != null
					&& mHeadStatistic.has_plan.contains(String.valueOf(WUtils.getDayZeroClockSecond(dayTime)));
			dot.setVisibility(has ? View.VISIBLE : View.GONE);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean onTabButtonClicked(TabButtonAdapter adapter, TabButtonAdapter.TabButtonInfo info) {
		// Tab buttons are matched by their text, so the route button is whichever carries the
		// R.string.route text.
		if(info.getId().equals(getString(R.string.route))){
			List<PlanVisitSection> sections = new ArrayList<PlanVisitSection>();
			if(mPlanVisitSectionAdapter != null){
				// Only PlanVisitSection groups are copied; with no adapter yet, the route screen
				// gets an empty list.
				for(Object group : mPlanVisitSectionAdapter.getAllItem()){
					if(group instanceof PlanVisitSection){
						sections.add((PlanVisitSection) group);
					}
				}
			}
			SystemUtils.launchActivity(this, PlanVisitRouteActivity.class,
					PlanVisitRouteActivity.buildLaunchBundle(sections, mCurrentUid));
			// true marks the click handled; any other button returns false.
			return true;
		}
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object object = parent.getItemAtPosition(position);
		// Rows of the grouped plan list are PosInfo wrappers: section heads are ignored, client
		// rows handled, and the event stops here either way; other rows go to the parent.
		if(object instanceof DataGroupAdapter.PosInfo){
			DataGroupAdapter.PosInfo<?, ?> pi = (DataGroupAdapter.PosInfo<?, ?>) object;
			if(!pi.isHead() && pi.item instanceof PlanClient){
				onPlanClientClicked((PlanClient) pi.item);
			}
			return;
		}
		super.onItemClick(parent, view, position, id);
	}
	
	/**
	 * A client of the user's own plan is visited on the plan's day (its fill screen); a finished
	 * one, or one of another user, shows the client's visit records.
	 */
	protected void onPlanClientClicked(PlanClient client){
		// The fill screen is offered only when the client is not finished and the shown plan is
		// the local user's own.
		if(client.status == PlanClient.Status_NoFinish && IMKernel.isLocalUser(mCurrentUid)){
			// For a plan day other than today, the not-today tip is shown with no listener, and
			// nothing is launched.
			if(mMonthWeekView != null && !DateUtils.isToday(mMonthWeekView.getCurrentTime())){
				showYesNoDialog(R.string.sure, 0, R.string.plan_untoday_tip, null);
				return;
			}
			ClientVisitUtils.launchPlanVisitFillActivity(this, client);
		}else{
			// Any other status, or a plan of another user, lands here.
			ClientVisitUtils.launchClientVisitRecordActivity(this, WUtils.getFunId(this), client.cli_id, client.name);
		}
	}
	
	/**
	 * A section of a day's plan (a route, the day's plan...) and its clients.
	 */
	public static class PlanVisitSection implements PlanClientGroupProtocol<PlanClient>, Serializable{
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Fields are filled by name from the plan list reply; planvisits holds the section's
		 * clients, read as PlanClient items through the JsonAnnotation.
		 */
		public String name;
		
		public boolean is_route;
		
		public boolean is_delete;
		
		@JsonAnnotation(listItem = PlanClient.class)
		public List<PlanClient> planvisits = new ArrayList<PlanClient>();
		
		@Override
		public List<PlanClient> getDataItems() {
			return planvisits;
		}
		
		@Override
		public boolean isRoute() {
			return is_route;
		}
		
		@Override
		public String getName() {
			return name;
		}
		
		@Override
		public boolean isDelete() {
			return is_delete;
		}
	}
	
	/**
	 * Only the head view is overridden; client rows come from the item adapter set on it.
	 */
	private static class SectionAdapter extends PlanClientGroupAdapter<PlanClient, PlanVisitSection>{
		
		@Override
		public View getGroupHeadView(PlanVisitSection section, int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// A recycled head is reused; only a new one is inflated.
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.planvisit_two_section_adapter);
			}
			((TextView) convertView.findViewById(R.id.tvName)).setText(section.name);
			return convertView;
		}
	}
	
	private static class ClientAdapter extends SetBaseAdapter<PlanClient>{
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.planvisit_two_adapter);
			}
			PlanClient client = (PlanClient) getItem(position);
			((TextView) convertView.findViewById(R.id.tvName)).setText(client.name);
			TextView tvRemark = (TextView) convertView.findViewById(R.id.tvRemark);
			tvRemark.setText(client.remark);
			// The remark line is hidden when the remark is empty or null.
			tvRemark.setVisibility(android.text.TextUtils.isEmpty(client.remark) ? View.GONE : View.VISIBLE);
			// The select mark shows only for Status_Finish.
			convertView.findViewById(R.id.ivSelect).setVisibility(
					client.status == PlanClient.Status_Finish ? View.VISIBLE : View.GONE);
			// tvshifang is always hidden on this screen.
			convertView.findViewById(R.id.tvshifang).setVisibility(View.GONE);
			return convertView;
		}
	}
}
