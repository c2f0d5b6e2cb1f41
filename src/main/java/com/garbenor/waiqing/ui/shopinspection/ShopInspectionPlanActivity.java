/*
 * Shows one user's shop inspection plan for one day and opens the inspection fill screen for its
 * clients. A calendar picks the day and a multi-level org list picks the user, and a
 * pull-to-refresh plugin loads grouped clients and statistics from "/Patrol/PlanList". Tapping a
 * row or its sign view works out which inspection flow (patrol setting id) to use: the client's
 * own id, a remembered id, a server lookup when exactly one flow exists, or a chooser screen that
 * returns by request code. mCurrentShopInspectionClient and mIsSign hold the pending choice until
 * onEventRunEnd or onActivityResult answers; both clear the client after launching. mbTurn comes
 * from each refresh, and together with canSign it decides whether an unvisited client may be
 * signed.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.RefreshActivityEventHandler;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.JsonAnnotation;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.DataGroupAdapter;
import com.garbenor.waiqing.adapter.PaddingLineAdapterWrapper;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.a.draft.DraftGroupValueLoaderActivityPlugin;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.ui.a.plan.HasPlanCalendarViewActivityPlugin;
import com.garbenor.waiqing.ui.a.plan.PlanClientGroupAdapter;
import com.garbenor.waiqing.ui.a.plan.PlanClientGroupProtocol;
import com.garbenor.waiqing.ui.a.plan.PlanListMultiLevelActivityPlugin;
import com.garbenor.waiqing.ui.a.plan.PlanListOrgAdapter;
import com.garbenor.waiqing.ui.a.plan.PlanOrgItem;
import com.garbenor.waiqing.ui.a.plan.PlanStatistic;
import com.garbenor.waiqing.ui.a.plan.PlanStatisticAdapter;
import com.garbenor.waiqing.ui.a.plan.PlanUtils;
import com.garbenor.waiqing.ui.a.plan.RouteManageActivity;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonClickActivityPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing.view.CalendarMonthWeekView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ShopInspectionPlanActivity extends BaseUserMultiLevelActivity 
	implements PlanListMultiLevelActivityPlugin.OnPlanListUserSelectPlugin,CalendarMonthWeekView.OnTimeChooseListener,
		TabButtonClickActivityPlugin{
	
	/**
	 * onActivityResult only acts on a result with this code and RESULT_OK, so other screens'
	 * results never start a fill screen.
	 */
	private static final int RequestCode_Flow = 1110;
	
	private CalendarMonthWeekView mMonthView;

	private PlanListMultiLevelActivityPlugin planListMultiLevelActivityPlugin;

	/**
	 * Uid and name of the user whose plan is shown, set by onPlanListUserSelect. The uid decides
	 * local-user behaviour and goes into non-sign fill bundles; the name starts the tab menu
	 * title.
	 */
	private String mCurrentUid,mCurrentUName;
	/**
	 * Loads draft markers for the "store_draft" group; the row adapter binds it to visited rows'
	 * name views for the local user and unbinds it otherwise.
	 */
	private DraftGroupValueLoaderActivityPlugin mDraftGroupValueLoader;
	
	/**
	 * Assigned only when the refresh plugin builds the group adapter; canSign reads its whole item
	 * list.
	 */
	private ShopInspectionClientGroupAdapter mGroupAdapter;
	
	/**
	 * The client and the sign flag wait here between showShopInspectionFlowDialog and the
	 * asynchronous flow answer. The client is cleared after a launch, so a second answer does
	 * nothing.
	 */
	ShopInspectionClient mCurrentShopInspectionClient;
	boolean mIsSign;
	/**
	 * Turn-patrol flag, copied from PlanStatistic.in_turn_patrol on each successful refresh; when
	 * true, unvisited clients also need canSign before they can be signed.
	 */
	private boolean mbTurn;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		addImageButtonInTitleRight(R.drawable.nav_btn_search_w);
        
        mMonthView = (CalendarMonthWeekView)findViewById(R.id.mv); 
        mMonthView.addOnTimeChooseListener(this);
        
		// A plan type above zero adds route management, edit and add-plan tabs; the unplanned
		// inspection tab is added either way and comes first.
		boolean bShowPlan = WUtils.getPlanType(this) > 0;
		getTabButtonAdapter()
			.addItem(R.string.shopinspection_unplan, R.drawable.tab_btn_unplaned);
		if(bShowPlan){
			getTabButtonAdapter()
				.addItem(R.string.plan_route_manage, R.drawable.tab_btn_path);
		}
		
		if(bShowPlan){
			getTabButtonAdapter()
				.addItem(new TabButtonAdapter.TabButtonInfo(getString(R.string.edit), getString(R.string.edit)+getString(R.string.plan),
						R.drawable.tab_btn_edit).setCombineIcon(R.drawable.tab2_btn_edit_b));
			getTabButtonAdapter()
				.addItem(new TabButtonAdapter.TabButtonInfo(getString(R.string.visit_plan_add), R.drawable.tab_btn_plus));
		}
		
		// Registers the activity as its own tab click plugin, so onTabButtonClicked receives tab
		// taps.
		registerPlugin(this);
		
		mDraftGroupValueLoader = new DraftGroupValueLoaderActivityPlugin(this,"store_draft");
		
		// The plan list response is parsed as client groups plus a PlanStatistic item, which
		// onRefreshEventEnd reads for the turn flag.
		mEventManager.registerEventRunner("/Patrol/PlanList", new SimpleGetListRunner(
        		"/Patrol/PlanList", ShopInspectionClientGroup.class).addItemClass(PlanStatistic.class));  
        mEventManager.registerEventRunner("/Patrol/Branch", 
        		new SimpleMultiLevelHttpRunner("/Patrol/Branch",PlanOrgItem.class));  
        // Flow lookup used when a client has exactly one flow; onEventRunEnd takes the first
        // returned flow.
        mEventManager.registerEventRunner("/patrol/set/list", new SimpleGetListRunner("/patrol/set/list", ShopInspectionFlow.class));
        registerPlugin(new HasPlanCalendarViewActivityPlugin(mMonthView));
        
        // Report edit, add and delete events change visit records, so onEventRunEnd reloads the
        // plan list when any of them ends.
        addAndManageEventListener("/reportedit/ordercfyedit");
        addAndManageEventListener("/reportups/orderadd");
        addAndManageEventListener("/reportdel/orderdel");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode("/reportedit/ordercfyedit") ||
			event.isEventCode("/reportups/orderadd") ||
			event.isEventCode("/reportdel/orderdel")){
			planListMultiLevelActivityPlugin.refreshPlanList();
		}else if(event.isEventCode("/patrol/set/list") && event.isSuccess()){
			// Only the first flow is used. An empty list leaves the pending client set and
			// launches nothing.
			List<ShopInspectionFlow> list = (List<ShopInspectionFlow>) event.getReturnParamAtIndex(0);
			if(list.size() >= 1){
				ShopInspectionFlow flow = list.get(0);
				if(mCurrentShopInspectionClient != null){
					if(mIsSign){
						launchShopInspectionFillActivitySign(mCurrentShopInspectionClient, flow.getId());
					}else{
						launchShopInspectionFillActivity(mCurrentShopInspectionClient, flow.getId());
					}
					// Clearing the client stops a repeated response from opening the fill screen
					// again.
					mCurrentShopInspectionClient = null;
				}
			}
		}
	}
	
	@Override
    protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
        super.onInitAttribute(baseAttribute);
        baseAttribute.mActivityLayoutId = R.layout.planvisit_activity;
    }
	
	@Override
	public LevelHandler onCreateLevelHandler() {
		// Builds the plan list plugin and keeps a reference for refreshPlanList. Add, edit and
		// delete plan events refresh everything, and the org tree is fetched with
		// "/Patrol/Branch".
		registerPlugin(planListMultiLevelActivityPlugin =
				new PlanListMultiLevelActivityPlugin(new ShopInspectionPlanListPullToRefreshPlugin())
				.setSearchInfo("/Patrol/SearchList")
				.addTabBtnIdEnableByPlanList(new PlanListMultiLevelActivityPlugin.TabBtnEnableInfo(getString(R.string.more)).setEnableByEdit(true))
				.addTabBtnIdEnableByPlanList(new PlanListMultiLevelActivityPlugin.TabBtnEnableInfo(getString(R.string.edit)).setEnableByEdit(true))
				.addTabBtnIdEnableByPlanList(new PlanListMultiLevelActivityPlugin.TabBtnEnableInfo(getString(R.string.map_mode)).setEnableByPlanListSize(false))
				.setUseViewType(true)
				.setEditFinishStatusClient(false)
				.bindRefreshAllEventCode("/Patrol/AddPlan").bindRefreshAllEventCode("/Patrol/EditPlan").bindRefreshAllEventCode("/Patrol/DelPlan")
				.setGetOrgEventCode("/Patrol/Branch")
				.setLaunchAddPlanActivityClass(ShopInspectionAddPlanActivity.class)
				.setNoPlanNoResultText(getString(R.string.no_result_prefix)+getString(R.string.shopinspection)+getString(R.string.plan)));

		return super.onCreateLevelHandler();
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
	public void onTimeChoosed(long time) {
		// Changing the day only rebuilds the combined menu title here.
		updateTabButtonMenuTitle();
	}

	@Override
	public void onPlanListUserSelect(String uid, String uname) {
		mCurrentUid = uid;
		mCurrentUName = uname;
		
		updateTabButtonMenuTitle();
	}

	private void updateTabButtonMenuTitle() {
		// Title is user name, a comma, the calendar day, then the inspection and plan strings. The
		// calendar time is divided by 1000 before formatting, as elsewhere in this class where
		// seconds are passed on.
		getTabButtonAdapter().setAutoCombineMenuTitle(mCurrentUName+','+DateFormatUtils.format(mMonthView.getCurrentTime()/1000, DateFormatUtils.getYMd())+getString(R.string.shopinspection)+getString(R.string.plan));
	}
	
	@Override
	public boolean onTabButtonClicked(TabButtonAdapter adapter, TabButtonAdapter.TabButtonInfo info) {
		// Tabs are identified by their label text, so each comparison uses the same string
		// resource that created the tab.
		if(info.getId().equals(WUtils.getString(R.string.map_mode))){
			launchMap();
			return true;
		}else if(info.getId().equals(WUtils.getString(R.string.plan_route_manage))){
			SystemUtils.launchActivity(this, RouteManageActivity.class);
			return true;
		}else if(info.getId().equals(WUtils.getString(R.string.shopinspection_unplan))){
			Bundle b = new Bundle();
			// An unplanned inspection uses the corrected current system time in seconds, not the
			// day chosen in the calendar.
			b.putLong("day_time", XApplication.getFixSystemTime()/1000);
			SystemUtils.launchActivity(this, ShopInspectionFillActivity.class, ShopInspectionUtils.buildFillPlanOutBundle(b));
			return true;
		}
		// Returning false leaves the edit, add and any other tab to be handled elsewhere.
		return false;
	}
	
	@Override
    public void onBuildHttpValues(HashMap<String, String> values) {
        super.onBuildHttpValues(values);
        // Every request built through buildHttpValues carries type "1", including the plan list
        // refresh.
        values.put("type", "1");
    }
	
	private void launchMap(){
        SystemUtils.launchActivity(this, LinePlanActivity.class, 
				LinePlanActivity.buildLaunchBundle(mMonthView.getCurrentTime(), mCurrentUid));
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		int id = v.getId();
		// Each sign view carries its client as a tag, set by ShopInspectionClientAdapter when the
		// row is bound.
		if (id == R.id.viewSign) {
			launchShopInspectionFillActivitySign((ShopInspectionClient) v.getTag());
		} else if (id == R.id.tvMap) {
			launchMap();
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == RequestCode_Flow && resultCode == RESULT_OK){
			// The chooser returns the picked flow as a DataContext; its id becomes the flow id
			// passed to the fill screen.
			DataContext item = (DataContext) data.getSerializableExtra("result");
			if(item != null && mCurrentShopInspectionClient!= null){
				if(mIsSign){
					launchShopInspectionFillActivitySign(mCurrentShopInspectionClient, item.getId());
				}else{
					launchShopInspectionFillActivity(mCurrentShopInspectionClient, item.getId());
				}
				mCurrentShopInspectionClient = null;
			}
		}
	}

	public void showShopInspectionFlowDialog(ShopInspectionClient shopInspectionClient,boolean bIsSign){
		// Both fields must be set before the request or the chooser starts, because the answer
		// arrives later and reads them.
		mIsSign = bIsSign;
		mCurrentShopInspectionClient = shopInspectionClient;
		// Exactly one flow is fetched from the server and used directly. Any other count,
		// including zero, opens the chooser keyed by the client id.
		if(shopInspectionClient.set_count == 1){
			HashMap<String, String> values = new HashMap<String,String>();
			values.put("cli_id", shopInspectionClient.cli_id);
			pushEvent("/patrol/set/list", values);
		}else{
			SystemUtils.launchIDActivityForResult(this, ShopInspectionFlowActivity.class, 
					shopInspectionClient.cli_id, RequestCode_Flow);
		}
	}
	
	public void launchShopInspectionFillActivity(ShopInspectionClient shopInspectionClient){
		// Resolution order is the plan's own setting id, then the remembered one, then a chooser
		// for the local user. For another user's plan the remembered id is sent as text even when
		// it is not positive: 0 becomes "0", which is non-empty and so is still put into the
		// bundle.
		if(shopInspectionClient.patrol_setting_id > 0){
			launchShopInspectionFillActivity(shopInspectionClient, String.valueOf(shopInspectionClient.patrol_setting_id));
		}else if(shopInspectionClient.remember_patrol_setting_id > 0){
			launchShopInspectionFillActivity(shopInspectionClient, String.valueOf(shopInspectionClient.remember_patrol_setting_id));
		}else if(IMKernel.isLocalUser(mCurrentUid)){
			showShopInspectionFlowDialog(shopInspectionClient, false);
		}else{
			launchShopInspectionFillActivity(shopInspectionClient, String.valueOf(shopInspectionClient.remember_patrol_setting_id));
		}
	}
	
	public void launchShopInspectionFillActivity(ShopInspectionClient shopInspectionClient,String flowId){
		// Bundle holds the plan client id, the calendar day in seconds, the client id and the
		// viewed user's uid; the flow id is added only when non-empty.
		Bundle bundle = ShopInspectionUtils.buildFillBundle(shopInspectionClient.getId(), mMonthView.getCurrentTime()/1000, 
				shopInspectionClient.cli_id, mCurrentUid);
		if(!TextUtils.isEmpty(flowId)){
			bundle.putString("patrol_setting_id", flowId);
		}
		SystemUtils.launchActivity(this, ShopInspectionFillActivity.class, bundle);
	}
	
	public void launchShopInspectionFillActivitySign(ShopInspectionClient shopInspectionClient){
		// Signing needs at least one flow; a zero or negative count shows a toast and stops.
		if(shopInspectionClient.set_count <= 0){
			ToastManager.getInstance().show(R.string.shopinspection_flow_0);
			return;
		}
		if(shopInspectionClient.patrol_setting_id > 0){
			launchShopInspectionFillActivitySign(shopInspectionClient, String.valueOf(shopInspectionClient.patrol_setting_id));
		}else if(shopInspectionClient.remember_patrol_setting_id > 0){
			launchShopInspectionFillActivitySign(shopInspectionClient, String.valueOf(shopInspectionClient.remember_patrol_setting_id));
		}else{
			// The sign path has no local-user check before the chooser, because sign views are
			// only made visible on the local user's plan.
			showShopInspectionFlowDialog(shopInspectionClient, true);
		}
	}
	
	public void launchShopInspectionFillActivitySign(ShopInspectionClient shopInspectionClient,String flowId){
		// Signing always uses the local user's id and the client's PatrolParams for the calendar
		// day, not mCurrentUid; setLaunchSignExtra marks the bundle as a sign launch.
		final PatrolParams patrolParams = shopInspectionClient.createPatrolParams(mMonthView.getCurrentTime()/1000);
		Bundle b = ShopInspectionUtils.buildFillBundle(patrolParams.patrol_cli_id, 
				patrolParams.day_time, patrolParams.cli_id, IMKernel.getLocalUser());
		if(!TextUtils.isEmpty(flowId)){
			b.putString("patrol_setting_id", flowId);
		}
    	ShopInspectionUtils.setLaunchSignExtra(b);
	    SystemUtils.launchActivity(this, ShopInspectionFillActivity.class, b);
	}
	
	public boolean isTurn(){
		return mbTurn;
	}
    
    public boolean canSign(ShopInspectionClient client){
    	// Only a negative count blocks here, so zero passes. The row adapter hides the sign view
    	// for zero on its own.
    	if(client.set_count < 0){
    		return false;
    	}
    	// Beyond the count check, the decision is PlanUtils.isSortRight over every client in the
    	// group adapter.
    	return PlanUtils.isSortRight(client, mGroupAdapter.getAllItem());
    }

	private class ShopInspectionPlanListPullToRefreshPlugin extends PlanListMultiLevelActivityPlugin.PlanListPullToRefreshPlugin{

		@Override
		protected void onAttachActivity(BaseUserMultiLevelActivity activity) {
			super.onAttachActivity(activity);
			
			// Passes "/Patrol/Sign" events to a refresh handler built on this plugin.
			RefreshActivityEventHandler refreshActivityEventHandler = new RefreshActivityEventHandler(this);
			registerActivityEventHandlerEx("/Patrol/Sign", refreshActivityEventHandler);
			
			boolean bShowPlan = WUtils.getPlanType(activity) > 0;
			if(bShowPlan){
				// With plans enabled, an empty result prompts the user to add a plan instead of
				// showing the default text.
				getContentStatusViewProvider().setNoResultText(getString(R.string.shopinspection_add_plan));
			}
		}

		@Override
		public PlanStatisticAdapter onCreatePlanStatisticAdapter(
				BaseUserMultiLevelActivity activity) {
			ShopStatisticAdapter adapter = new ShopStatisticAdapter(activity);
			// Clicks in the statistic header go to the activity's onClick, which opens the map for
			// tvMap.
			adapter.setOnClickListener(ShopInspectionPlanActivity.this);
			return adapter;
		}

		@Override
		public PlanClientGroupAdapter onCreatePlanClientGroupAdapter(
				BaseUserMultiLevelActivity activity) {
			// Kept in the activity field so canSign can read all clients across groups.
			mGroupAdapter = new ShopInspectionClientGroupAdapter();
			mGroupAdapter.setItemAdaper(new ShopInspectionClientAdapter());
			return mGroupAdapter;
		}

		@Override
		public void onPullDownToRefresh() {
			// The refresh uses buildHttpValues, so it includes type "1" and the parent's values.
			pushEventRefresh("/Patrol/PlanList", buildHttpValues());
		}

		@Override
		protected void onRefreshEventEnd(Event event) {
			if(event.isSuccess()){
				PlanStatistic pi = event.findReturnParam(PlanStatistic.class);
				if(pi != null){
					// Set before super.onRefreshEventEnd runs, so anything it triggers sees the
					// new flag; a failed refresh or a missing statistic keeps the old value.
					mbTurn = pi.in_turn_patrol;
				}
			}
			super.onRefreshEventEnd(event);
		}
		
	}
	
	class ShopInspectionClientAdapter extends SetBaseAdapter<ShopInspectionClient>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if(convertView == null){
				view = SystemUtils.inflate(parent.getContext(), R.layout.shopinspection_adapter_plan_client);
				// The sign click listener is attached once per inflated view; the tag is refreshed
				// on every bind because views are reused.
				SimpleViewHolder
		        	.get(view)
		        	.findView(R.id.viewSign).setOnClickListener(ShopInspectionPlanActivity.this);
			}else{
				view = convertView;
			}
			
			SimpleViewHolder sh = SimpleViewHolder.get(view);
			ShopInspectionClient item = (ShopInspectionClient) getItem(position);
			TextView tvName = (TextView) sh.findView(R.id.tvName);
			View viewSign = sh.findView(R.id.viewSign);
			ImageView ivSign = (ImageView) sh.findView(R.id.iv);
			View viewInfo = sh.findView(R.id.viewInfo);
			tvName.setText(item.name);
			if(item.status == 1){//未拜访
				viewInfo.setVisibility(View.GONE);
				
				// 是否轮巡能拜访
				if(IMKernel.isLocalUser(mCurrentUid)){
					// In turn mode a row shows the sign view only when canSign passes and
					// set_count is positive. Otherwise only the positive count matters. The tag is
					// set even when the view is hidden for a zero count.
					if (isTurn()) {
						if (canSign(item)) {
							if (item.set_count > 0) {
								viewSign.setVisibility(View.VISIBLE);
							} else {
								viewSign.setVisibility(View.GONE);
							}
							viewSign.setTag(item);
						} else {
							viewSign.setVisibility(View.GONE);
						}
					} else {
						if (item.set_count > 0) {
							viewSign.setVisibility(View.VISIBLE);
						} else {
							viewSign.setVisibility(View.GONE);
						}
						viewSign.setTag(item);
					}
					// The nearby marker is drawn at the right of the name only on the local user's
					// plan.
					tvName.setCompoundDrawablesWithIntrinsicBounds(0,0, PlanUtils.isNearby(item) ? R.drawable.visit_tag_nearby : 0,0);
				}else{
					viewSign.setVisibility(View.GONE);
					tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,0);
				}
				
				ivSign.setVisibility(View.GONE);
				// Unvisited rows show no draft marker; the binding is removed because a recycled
				// view may still carry one.
				mDraftGroupValueLoader.removeBindView(tvName);
			}else{
				viewInfo.setVisibility(View.VISIBLE);
				viewSign.setVisibility(View.GONE);
				ivSign.setVisibility(View.VISIBLE);
				
				// Visited rows show the arrive and leave times instead of the sign view.
				sh.setText(R.id.tvTimeTable, ShopInspectionUtils.buildTimeTableShowString(item.arrive_shop_time,item.leave_shop_time));
				
				if(item.order_num > 0){
					sh.show(R.id.tvOrder);
					StringBuffer sb = new StringBuffer();
					sb.append(WUtils.getString(R.string.shopinspection_record_order_num, item.order_num));
					// For example order_num 3 and order_price 120 give the count text, ", ", the
					// money label, a space, then 120 and the currency string.
					sb.append(", ").append(WUtils.getString(R.string.shopinspection_record_order_money)+" "+item.order_price+WUtils.getString(R.string.yuan));
					sh.setText(R.id.tvOrder, sb);
				}else{
					sh.hide(R.id.tvOrder);
				}
				
				// pat_type 2 puts the unplanned icon on the left of the name.
				tvName.setCompoundDrawablesWithIntrinsicBounds(item.pat_type == 2 ? R.drawable.tour_unplanned : 0, 0, 0,0);
				if(IMKernel.isLocalUser(mCurrentUid)){
					// Draft group id is built from the plan client id and the day's zero-clock
					// seconds for the calendar day.
					mDraftGroupValueLoader.bindView(tvName, 
							ShopInspectionUtils.getDraftGroupId(item.getId(), WUtils.getDayZeroClockSecond(mMonthView.getCurrentTime())));
				}else{
					mDraftGroupValueLoader.removeBindView(tvName);
				}
			}
			// INVISIBLE keeps the marker's space, so names line up whether or not a client is
			// important.
			sh.setVisible(R.id.ivImportant, item.is_important ? View.VISIBLE : View.INVISIBLE);
			
			return view;
		}
		
	}
	
	private class ShopStatisticAdapter extends PlanStatisticAdapter{

		public ShopStatisticAdapter(Context context) {
			super(context);
			
			// Card styling: white list background and 12 dp padding on every side.
			setFinishInfoResId(R.string.shopinspection_finish_info);
			mConvertView.setBackgroundResource(R.drawable.gen_list_withe);
			int margin = WUtils.dipToPixel(12);
			mConvertView.setPadding(margin, margin, margin, margin);
		}
		
		@Override
		public void setStatistic(PlanStatistic statistic) {
			super.setStatistic(statistic);
			
			if(statistic.unplanned_num > 0){
				// Appended after super fills the text, and only when the unplanned count is
				// positive.
				mTextViewFinishInfo.append(", "+WUtils.getString(R.string.shopinspection_finish_unplaned_num,statistic.unplanned_num));
			}
		}
		
	}
	
	/**
	 * JSON model of one client group; type 1 marks a route, and groups never report themselves as
	 * deleted.
	 */
	static class ShopInspectionClientGroup extends IDObject implements PlanClientGroupProtocol<ShopInspectionClient>{
		private static final long serialVersionUID = 1L;

		public ShopInspectionClientGroup(String id) {
			super(id);
		}

		public String name,is_near;
		public int type;
		
		@JsonAnnotation(listItem=ShopInspectionClient.class)
		public List<ShopInspectionClient> cli_list = Collections.emptyList();
		
		@Override
		public List<ShopInspectionClient> getDataItems() {
			return cli_list;
		}

		@Override
		public boolean isRoute() {
			return type == 1;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isDelete() {
			return false;
		}
		
	}
	
	static class ShopInspectionClientGroupAdapter extends 
		PlanClientGroupAdapter<ShopInspectionClient,ShopInspectionClientGroup>{
		
		/**
		 * Adds 16 dp padding lines around rows, including after the last row; all item views are
		 * produced through this wrapper.
		 */
		private PaddingLineAdapterWrapper mPaddingLineAdapterWrapper;
		
		@Override
		public DataGroupAdapter<ShopInspectionClient, ShopInspectionClientGroup> setItemAdaper(
				SetBaseAdapter<ShopInspectionClient> adapter) {
			mPaddingLineAdapterWrapper = new PaddingLineAdapterWrapper(adapter, WUtils.dipToPixel(16));
			mPaddingLineAdapterWrapper.setLastLineOnPadding(true);
			// super receives the unwrapped adapter, while getItemView goes through the wrapper
			// with the item position.
			return super.setItemAdaper(adapter);
		}

		@Override
		public View getGroupHeadView(ShopInspectionClientGroup group,
				int groupPosition, View convertView, ViewGroup parent) {
			View v = convertView;
			if(v == null){
				v = SystemUtils.inflate(parent.getContext(), R.layout.shopinspection_adapter_plan_client_group);
				// The expand listener is attached once per inflated head; the group tag is
				// refreshed on every bind.
				View viewExpand = SimpleViewHolder.get(v).findView(R.id.ivExpand);
				if(viewExpand != null){
					viewExpand.setOnClickListener(this);
				}
			}
			SimpleViewHolder sh = SimpleViewHolder.get(v);
			((TextView) sh.findView(R.id.tvName)).setText(group.name);
			TextView tvType = (TextView) sh.findView(R.id.tvType);
			if(tvType != null){
				tvType.setText(ShopInspectionUtils.formatTypeName(group.type));
			}
			View viewExpand = sh.findView(R.id.ivExpand);
			if(viewExpand != null){
				viewExpand.setTag(group);
			}
			
			return v;
		}

		@Override
		public View getItemView(
				DataGroupAdapter.PosInfo<ShopInspectionClientGroup, ShopInspectionClient> posInfo, 
				ShopInspectionClient item, int pos,
				View convertView, ViewGroup parent) {
			return mPaddingLineAdapterWrapper.getView(pos, convertView, parent);
		}

		@Override
		public void onClick(View v) {
			super.onClick(v);
			if (v.getId() == R.id.ivExpand) {
				ShopInspectionClientGroup group = (ShopInspectionClientGroup) v.getTag();
				toggleGroupCollapse(group);
				// The selected state follows the collapse state after toggling, so the icon shows
				// whether the group is collapsed.
				v.setSelected(isCollapse(group));
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		Object o = parent.getItemAtPosition(position);
		// Group heads are ignored. A client opens only if it has an arrival time or at least one
		// flow; otherwise a toast says there are no flows.
		if(o != null && o instanceof DataGroupAdapter.PosInfo){
			DataGroupAdapter.PosInfo<ShopInspectionClientGroup,ShopInspectionClient> posInfo = 
					(DataGroupAdapter.PosInfo<ShopInspectionClientGroup, ShopInspectionClient>) o;
			if(posInfo.isHead()){
				return;
			}
			ShopInspectionClient item = posInfo.item;
			if(item.arrive_shop_time != 0 || item.set_count > 0){
				if(IMKernel.isLocalUser(mCurrentUid)){
					// On the local user's plan in turn mode, an unvisited client that fails
					// canSign gets a dialog and does not open.
					if(item.status == 1 && isTurn() && !canSign(item)){
						showYesNoDialog(R.string.sure, 0, R.string.shopinsepction_plan_sign_disable, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						return;
					}
				}
				launchShopInspectionFillActivity(item);
			}else{
				ToastManager.getInstance().show(R.string.shopinspection_flow_0);
			}
		}
	}
	
}
