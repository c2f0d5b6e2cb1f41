/*
 * Runs one store inspection visit: it reads the client, flow (patrol_setting_id), day, user and
 * visit id (pat_cli_id) from the intent, registers its HTTP runners and loads the flow's modules.
 * Modules returned by /patrol/set/modules are matched against the tables that addModuleInfo fills
 * in onCreate, and each match becomes a cell in a three-column grid. Once the modules are in, a
 * refresh fetches /patrol/det and fills the fields. A client chosen without a flow goes through
 * rememberGet and then set/list, which either opens the flow picker or calls switchFlow;
 * switchFlow relaunches this activity with the chosen flow and finishes the current one. Launching
 * a registered module also waits for a /patrol/set/checkReport reply, and the pending item is held
 * in two fields until it arrives.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.AdapterWrapper;
import com.garbenor.adapter.GridAdapterWrapper;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.core.XUIProvider;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.SimpleTextViewAdapter;
import com.garbenor.waiqing.adapter.wrapper.GraySeperatorAutoTopAdapterWrapper;
import com.garbenor.waiqing.baseui.TranslucentStatusBarManager;
import com.garbenor.waiqing.ui.WrapItemClickGridItemClickListener;
import com.garbenor.waiqing.ui.a.common_modules.CommonModulesPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.a.plan.PlanFillActivityProtocol;
import com.garbenor.waiqing.ui.a.plan.PlanPatCliIdGeneratePlugin;
import com.garbenor.waiqing.ui.report.GoodsPurchaseRecordsActivity;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.ui.report.payment.PaymentListActivity;
import com.garbenor.waiqing.ui.report.summary.SummaryFillActivity;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the plan and patrol-parameter protocols so the sign item and plugins can read the
 * visit id, day, user and sign ranges, and so it is told when the sign item creates a visit id.
 */
@SuppressLint("InflateParams")
public class ShopInspectionFillActivity extends FillActivity implements PlanFillActivityProtocol
	,PatrolParamsProvider,SignFieldsItem.OnPatCliIdListener
	,SignFieldsItem.CheckModuleCanLauncherPlugin{
	
	/**
	 * Id of the selected flow. An empty value makes requestGetModules choose a flow through
	 * onClientChanged instead of fetching modules.
	 */
	protected String patrol_setting_id;
	
	/**
	 * Visit id. It is null until it comes from the "id" extra, from saved state or from the sign
	 * item through onPatCliIdCreated.
	 */
	protected String mPatCliId;
	/**
	 * Start of the visit's day, in seconds.
	 */
	protected long mDayTime;
	/**
	 * Taken from plan_type. A 0 is replaced in onCreate by 1 when a visit id was passed and by 2
	 * when none was.
	 */
	private int mPlanType;
	/**
	 * User whose visit is shown. Editing controls appear only when this is the local user.
	 */
	protected String mUid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fills in the local user before super.onCreate, so that a missing uid counts as the
		// user's own visit in every later isLocalUser check.
		if(TextUtils.isEmpty(getIntent().getStringExtra("uid"))){
			getIntent().putExtra("uid", IMKernel.getLocalUser());
		}
		// Dropping client_dc makes onAddFieldsItem build the client from the cli_id and cli_name
		// extras instead.
		if(getIntent().getBooleanExtra("remove_client_dc", false)){
			getIntent().removeExtra("client_dc");
		}
		patrol_setting_id = getIntent().getStringExtra("patrol_setting_id");
		super.onCreate(savedInstanceState);
		
		TranslucentStatusBarManager.getInstance(this).setStatusBarColor(0xFF4589D1);
		
		// These two runners serve flow selection for a newly chosen client; see onClientChanged
		// and the matching branches in onEventRunEnd.
		mEventManager.registerEventRunner("/patrol/set/list", new SimpleGetListRunner("/patrol/set/list",ShopInspectionFlow.class));
		mEventManager.registerEventRunner("/patrol/set/rememberGet",new SimpleRunner("/patrol/set/rememberGet"));
		
		// Each call links a server module id (first argument) to a function id (second) and to the
		// builder for its grid cell. The watch codes are the add, edit and delete events of that
		// module's reports. A cell is only built if the server later lists the module id for the
		// flow.
		addModuleInfo("2", "12", new ChildModuleFieldsItem.ChildModuleFieldsItemBuilder()
				.setFillMode("order_id")
				.setFillActivityLaunchProvider(new ChildModuleFieldsItem.LaunchProvider() {
					@Override
					public Class<?> getActivityClass(Bundle retBundle) {
						// Before the detail loads, and for visits without an order, this returns
						// null. When is_have_order is set, it opens the purchase records with the
						// client and the flow put into the bundle.
						if(mBaseItem == null){
							return null;
						}
						if(mBaseItem.mPropertys.getBooleanValue("is_have_order")){
							DataContext dc = getDataContext("cli_id");
							retBundle.putString("cli_id", dc.getId());
							retBundle.putString("cli_name", dc.showString);
							retBundle.putString("patrol_setting_id", patrol_setting_id);
							return GoodsPurchaseRecordsActivity.class;
						}
						return null;
					}
				})
				.addValueShower(new ChildModuleFieldsItem.PriceValueShower("order_price"))
				.addWatchEventCode("/reportups/orderadd")
				.addWatchEventCode("/reportedit/ordercfyedit")
				.addWatchEventCode("/reportdel/orderdel")
				.setIcon(R.drawable.tour2_solid_12));
		addModuleInfo("3", "13", new ChildModuleFieldsItem.ChildModuleFieldsItemBuilder()
				.setFillMode("storage_id")
				.addValueShower(new ChildModuleFieldsItem.NumberValueShower("storage_num"))
				.addWatchEventCode("/reportups/storageadd")
				.addWatchEventCode("/reportedit/storageedit")
				.addWatchEventCode("/reportdel/storagedel")
				.setIcon(R.drawable.tour2_solid_13));
		addModuleInfo("4", "14", new ChildModuleFieldsItem.ChildModuleFieldsItemBuilder()
				.setFillMode("daysale_id")
				.addValueShower(new ChildModuleFieldsItem.PriceValueShower("daysale_product_price"))
				.addWatchEventCode("/reportups/daysaleadd")
				.addWatchEventCode("/reportedit/daysaleedit")
				.addWatchEventCode("/reportdel/daysaledel")
				.setIcon(R.drawable.tour2_solid_14));
		addModuleInfo("5", "15", new ChildModuleFieldsItem.ChildModuleFieldsItemBuilder()
				.setFillMode("return_id")
				.addValueShower(new ChildModuleFieldsItem.NumberValueShower("return_num"))
				.addWatchEventCode("/reportups/returnadd")
				.addWatchEventCode("/reportedit/returnedit")
				.addWatchEventCode("/reportdel/returndel")
				.setIcon(R.drawable.tour2_solid_15));
		addModuleInfo("6", "16", new ChildModuleFieldsItem.ChildModuleFieldsItemBuilder()
				.setFillMode("arrival_id")
				.addValueShower(new ChildModuleFieldsItem.NumberValueShower("arrival_num"))
				.addWatchEventCode("/reportups/arrivaladd")
				.addWatchEventCode("/reportedit/arrivaledit")
				.addWatchEventCode("/reportdel/arrivaldel")
				.setIcon(R.drawable.tour2_solid_16));
		addModuleInfo("7", "17", new ChildModuleFieldsItem.ChildModuleFieldsItemBuilder()
				.setFillMode("date_id")
				.addValueShower(new ChildModuleFieldsItem.NumberValueShower("date_num"))
				.addWatchEventCode("/reportups/dateadd")
				.addWatchEventCode("/reportedit/dateedit")
				.addWatchEventCode("/reportdel/datedel")
				.setIcon(R.drawable.tour2_solid_17));
		addModuleInfo("8", "22", new ChildModuleFieldsItem.ChildModuleFieldsItemBuilder()
				.addValueShower(new ChildModuleFieldsItem.NumberValueShower("exhibit_num"))
				.setFillMode("exhibit_id")
				.addWatchEventCode("/reportups/exhibitadd")
				.addWatchEventCode("/reportedit/exhibitedit")
				.addWatchEventCode("/reportdel/exhibitdel")
				.setIcon(R.drawable.tour2_solid_22));
		
		addModuleInfo("9", "23", new ChildModuleFieldsItem.ChildModuleFieldsItemBuilder()
				.addValueShower(new ChildModuleFieldsItem.NumberValueShower("compete_num"))
				.setFillMode("compete_id")
				.addWatchEventCode("/reportups/competeadd")
				.addWatchEventCode("/reportedit/competeedit")
				.addWatchEventCode("/reportdel/competedel")
				.setIcon(R.drawable.tour2_solid_23));
		
		addModuleInfo("10", "18", new ChildModuleFieldsItem.ChildModuleFieldsItemBuilder()
				.addValueShower(new ChildModuleFieldsItem.PhotoNumberValueShower("photo_photo_num"))
				.setFillMode("photo_id")
				.addWatchEventCode("/photo/add")
				.addWatchEventCode("/photo/edit")
				.addWatchEventCode("/photo/del")
				.setIcon(R.drawable.tour2_solid_18));
		
		addModuleInfo("11", "29", new ChildModuleFieldsItem.ChildModuleFieldsItemBuilder()
				.addValueShower(new ChildModuleFieldsItem.NumberValueShower("summa_num"))
				.setFillMode("summa_id")
				.setName(WUtils.getString(R.string.report_summary))
				.setFillActivityClass(SummaryFillActivity.class)
				.setHasDraft(true)
				.addWatchEventCode("/reportups/summaadd")
				.addWatchEventCode("/reportedit/summaedit")
				.addWatchEventCode("/reportdel/summadel")
				.setIcon(R.drawable.tour2_solid_26));
		
		// The payment module opens a list activity. The client id is added to the bundle as an
		// HTTP value before the list is launched.
		addModuleInfo("12", CommonModulesPlugin.FunId_ReportPayment, new ChildModuleFieldsItem.ChildModuleFieldsItemBuilder()
				.addValueShower(new ChildModuleFieldsItem.PriceValueShower("return_money"))
				.setFillMode("return_money_id")
				.setListActivityLaunchProvider(new ChildModuleFieldsItem.SimpleLaunchProvider(PaymentListActivity.class){
					@Override
					public Class<?> getActivityClass(Bundle retBundle) {
						ActivityValueTransfer.addHttpMapValue(retBundle
								, "cli_id"
								, getDataContextId("cli_id"));
						return super.getActivityClass(retBundle);
					}
				})
				.addWatchEventCode("/payment/record/add")
				.setIcon(R.drawable.tour2_solid_53));
		
		// The page submits nothing itself: the submit button is hidden and no draft is read. No
		// refresh runs at creation, because the detail refresh only starts after requestGetModules
		// has loaded the modules.
		getFillSubmitButtonInterface().setIsShow(false);
		mReadDraft = false;
		setIsCreateRefresh(false);
		enableRefresh();
		
		mPatCliId = getIntent().getStringExtra("id");
		mUid = getIntent().getStringExtra("uid");
		// With no day_time, the current fixed time in milliseconds is converted to seconds, then
		// moved to the start of that day (a day_time of more than 10 digits, as the offline store
		// plan hands on, is in milliseconds).
		long dayTime = getIntent().getLongExtra("day_time", XApplication.getFixSystemTime() / 1000);
		// Example: a day_time of 1700000000 has 10 digits, so it is multiplied by 1000 to give
		// milliseconds; a 13-digit value is used as it is.
		mDayTime = WUtils.getDayZeroClockSecond(String.valueOf(dayTime).length() > 10 ? dayTime : dayTime * 1000L);
		mPlanType = getIntent().getIntExtra("plan_type", 0);
		// Example: no plan_type with id "abc" gives 1; no plan_type and no id gives 2.
		if(mPlanType == 0){
			if(TextUtils.isEmpty(mPatCliId)){
				mPlanType = 2;
			}else{
				mPlanType = 1;
			}
		}

		// Recovers a visit id that sign-in may have created after launch and that
		// onSaveInstanceState stored.
		if(TextUtils.isEmpty(mPatCliId) && savedInstanceState != null){
			mPatCliId = savedInstanceState.getString("pat_cli_id");
		}
		
		// Someone else's visit is shown read-only, so the title reads as a detail page.
		if(!IMKernel.isLocalUser(mUid)){
			mTextViewTitle.setText(getString(R.string.shopinspection) + getString(R.string.detail));
		}
		WUtils.hideView(this, R.id.hlv);
		
		// Besides the "modules" list, the reply also yields a ShopInspectionSettings object, which
		// handleGetModules picks up.
		mEventManager.registerEventRunner("/patrol/set/modules", new SimpleGetListRunner("/patrol/set/modules", ShopInspectionModule.class)
				.jsonListKey("modules")
				.addItemClass(ShopInspectionSettings.class));
		mEventManager.registerEventRunner("/patrol/det", new StoreDetailRunner());
		mEventManager.registerEventRunner("/patrol/set/checkReport", new SimpleRunner("/patrol/set/checkReport"));
		
		// Needs the runners registered just above. The result is handled under /patrol/set/modules
		// in onEventRunEnd.
		requestGetModules();
		
		// 多流程切换功能
		mTitleRightView = (TextView)addTextButtonInTitleRight(R.string.shopinspection_flow_switch);
		mTitleRightView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.switch_flow, 0, 0, 0);
		// Stays hidden until handleGetModules or the set/list reply finds more than one flow.
		mTitleRightView.setVisibility(View.GONE);
		// Registered as a plugin of itself. onDestroy removes it again.
		registerPlugin(this);
		
		// onEventRunEnd hides the switch button after a sign event whose type is "1".
		mEventManager.addEventListener("/Patrol/Sign", this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removePlugin(this);
		mEventManager.removeEventListener("/Patrol/Sign", this);
	}

	@Override
	protected void onInitAttribute(BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mAddBackButton = true;
		baseAttribute.mTitleText = getString(R.string.shopinspection);
		baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}
	
	private TextView mTitleRightView;
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		launchSwitchFlowActivity();
	}

	protected void launchSwitchFlowActivity(){
		// Since && binds tighter than ||, switching is refused in two cases: a visit id and a flow
		// are known but the detail has not loaded yet, or the visit is already signed in.
		if(mPatCliId != null && !TextUtils.isEmpty(patrol_setting_id) && mBaseItem == null
				|| mBaseItem != null && isSigned()){
			return;
		}
		Bundle bundle = ShopInspectionSwitchFlowActivity.buildBundle(getCliId(),getPatCliId(),mDayTime,mUid,getCliName());
		DataContext dc = getDataContext("cli_id");
		if(dc != null) {
			ActivityValueTransfer.addContinueTransValue(bundle, "cli_id", dc.getId());
			ActivityValueTransfer.addContinueTransValue(bundle, "cli_name", dc.showString);
			ActivityValueTransfer.addContinueTransValue(bundle, "client_dc", dc);			
		}
		ShopInspectionUtils.buildFillPlanType(bundle, getPlanType());
		// Marks the current flow as selected in the picker. The picker's result comes back in
		// onActivityResult under RequestCode_SwitchFlow.
		bundle.putString("extra_selected_flow_id", patrol_setting_id);
		SystemUtils.launchActivityForResult(this, ShopInspectionSwitchFlowActivity.class, bundle, RequestCode_SwitchFlow);
	}
	
	private final static int RequestCode_SwitchFlow			= 1110;
	
	@Override
	protected void onHandleXHttpException(Event event, XHttpException e) {
		// Replies with errorid 11100 are kept from the base error handling; all other errors go to
		// it as usual.
		if(!event.findReturnParam(JSONObject.class).optString("errorid").equals("11100")) {			
			super.onHandleXHttpException(event, e);
		}
	}

	/**
	 * Switches flow by starting a fresh instance and finishing this one, not by reloading in
	 * place. The visit, day, client, user and the intent's carried-over values go with it. A null
	 * or empty id leaves patrol_setting_id out, so the new instance starts its flow lookup again
	 * through onClientChanged.
	 */
	public void switchFlow(String patrol_setting_id) {
		this.patrol_setting_id = patrol_setting_id;
		String cliId = getCliId();
		Bundle bundle = ShopInspectionUtils.buildFillBundle(mPatCliId, mDayTime, cliId, mUid);
		bundle.putString("cli_id", cliId);
		bundle.putString("cli_name", getCliName());
		bundle.putSerializable("client_dc", getDataContext("cli_id"));
		ActivityValueTransfer.copyContinueTransValue(bundle, getIntent());
		
		if(!TextUtils.isEmpty(patrol_setting_id)) {
			bundle.putString("patrol_setting_id", patrol_setting_id);
		}
		
		ShopInspectionUtils.setLaunchSignExtraIfHas(bundle, getIntent());
		SystemUtils.launchActivity(this, ShopInspectionFillActivity.class, bundle);
		finish();
	}
	
	@Override
	protected PullToRefreshPlugin<BaseActivity> onCreatePullToRefreshPlugin() {
		return XUIProvider.getInstance().createPullToRefreshPlugin();
	}
	
	/**
	 * The four event parameters are read by position, so their order must match the
	 * pushEventRefresh call in onPullDownToRefresh. The visit id is written into the reply as "id"
	 * so the parsed detail carries it.
	 */
	private static class StoreDetailRunner extends XHttpRunner{

		@Override
		public void onEventRun(Event event) throws Exception {
			String patCliId = (String) event.getParamAtIndex(0);
			String uid = (String) event.getParamAtIndex(1);
			// The day arrives as a boxed long, hence toString rather than a cast.
			String dayTime = event.getParamAtIndex(2).toString();
			String cliId = (String) event.getParamAtIndex(3);
			RequestParams param = new RequestParams();
			param.add("pat_cli_id", patCliId);
			param.add("uid", uid);
			param.add("day_time", dayTime);
			param.add("cli_id", cliId);
			JSONObject json = doPost(event, "/patrol/det", param);
			json.put("id", patCliId);
			event.addReturnParam(JsonParseUtils.buildObject(ShopInspectionDetail.class, json));
			event.setSuccess(true);
		}
		
	}
	
	@Override
	public PatrolParams getPatrolParams() {
		DataContext dc = getDataContext("cli_id");
		PatrolParams params = PatrolParams.createStorePlanParams(
				mPatCliId, mDayTime, dc == null?null:dc.getId(), dc == null?null:dc.showString);
		if(mShopInspectionSettings != null){
			params.is_sign_in_range = mShopInspectionSettings.is_sign_in_range;
			params.sign_in_range = mShopInspectionSettings.sign_in_range;
			params.is_sign_out_range = mShopInspectionSettings.is_sign_out_range;
			params.sign_out_range = mShopInspectionSettings.sign_out_range;
		}
		params.patrol_setting_id = patrol_setting_id;
		return params;
	}

	private HashMap<String, String> mMapIdToFunId = new HashMap<String, String>();
	/**
	 * Fills three maps: module id to function id, function id to module id, and function id to
	 * builder. Reusing a function id replaces its builder and its reverse link.
	 */
	public void addModuleInfo(String id,String funId,ChildModuleFieldsItem.ChildModuleFieldsItemBuilder builder){
		mMapIdToFunId.put(id, funId);
		mMapFunIdToModuleId.put(funId, id);
		mMapFunIdToModuleInfo.put(funId, builder);
	}
	private HashMap<String, String> mMapFunIdToModuleId = new HashMap<String, String>();
	private HashMap<String, ChildModuleFieldsItem.ChildModuleFieldsItemBuilder> mMapFunIdToModuleInfo = 
			new HashMap<String, ChildModuleFieldsItem.ChildModuleFieldsItemBuilder>();
	
	private InfoItemAdapter	mChildModuleAdapter;
	private ChildModuleInfoFieldsItem mChildModuleInfoShower;
	
	@Override
	public void onAddFieldsItem() {
		
		InfoItemAdapter adapter = new InfoItemAdapter();
		adapter.setForFill();
		mSectionAdapter.addSection(adapter);
		DataContext dc = (DataContext) getIntent().getSerializableExtra("client_dc");
		if(dc == null){
			String cliId = getIntent().getStringExtra("cli_id");
			if(!TextUtils.isEmpty(cliId)){
				dc = new DataContext(cliId,getIntent().getStringExtra("cli_name"));
			}
		}
		new ShopInspectionClientFieldsItem(this)
			.setDataContext(dc)
			.buildFillItem(this, adapter);
		mSignFieldsItem = new SignFieldsItem("sign", "cli_id",this,this)
			.buildFillItem(this, adapter);
		// Shown by postCompleteRefresh once loading ends.
		mSignFieldsItem.setIsShow(false);
		
		mChildModuleInfoShower = new ChildModuleInfoFieldsItem("child_module_info");
		mChildModuleInfoShower.buildFillItem(this, adapter);
		
		// For another user's visit the grid section is not added. mChildModuleAdapter is still
		// created, so onGetModulesSuccess can fill it either way.
		boolean canEdit = IMKernel.isLocalUser(getIntent().getStringExtra("uid"));
		GridAdapterWrapper childModuleWrapper = new GridAdapterWrapper(
				mChildModuleAdapter = new InfoItemAdapter(), 3)
				.setGridLayoutId(R.layout.shopinspection_fields_child_module_grid_layout)
				.setOnGridItemClickListener(new WrapItemClickGridItemClickListener(this));
		if(canEdit){
			mSectionAdapter.addSection(childModuleWrapper);
			SimpleTextViewAdapter addAdapter = new SimpleTextViewAdapter(this);
			TextView tv = addAdapter.getTextView();
			tv.setPadding(SystemUtils.dipToPixel(this, 14), SystemUtils.dipToPixel(this, 13), SystemUtils.dipToPixel(this, 12), 0);
			tv.setTextColor(0xFF838BA0);
			tv.setText(getString(R.string.store_plan_module_tip));
			tv.setCompoundDrawablePadding(WUtils.dipToPixel(3));
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stats_icon_info, 0, 0, 0);
			mSectionAdapter.addSection(addAdapter);
		}
	}
	
	private FieldsItem mSignFieldsItem;
	
	private ShopInspectionSettings	mShopInspectionSettings;
	
	@Override
	public int getPlanType() {
		return mPlanType;
	}

	@Override
	public String getPatCliId() {
		return mPatCliId;
	}

	@Override
	public String getUid() {
		return mUid;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("pat_cli_id", mPatCliId);
	}

	/**
	 * Set once modules have loaded. Until then a pull-down retries the module request instead of
	 * fetching the detail.
	 */
	private boolean mHasGetModule;
	
	@Override
	public void onPullDownToRefresh() {
		if(mHasGetModule){
			// Without a visit id there is no detail to fetch, so the refresh only ends.
			if(TextUtils.isEmpty(mPatCliId)){
				postCompleteRefresh();
			}else{
				String cliId = getCliId();
				pushEventRefresh("/patrol/det", mPatCliId,mUid,mDayTime, cliId);
			}
		}else{
			requestGetModules();
		}
	}

	public String getCliId(){
		DataContext dc = getDataContext("cli_id");
		return dc == null?null:dc.getId();
	}
	
	public String getCliName(){
		DataContext dc = getDataContext("cli_id");
		return dc == null?null:dc.showString;
	}
	
	/**
	 * Shows the sign item and ends the refresh on a later pass of the UI thread.
	 */
	protected void postCompleteRefresh(){
		mSignFieldsItem.setIsShow(true);
		post(new Runnable() {
			@Override
			public void run() {
				completeRefresh();
			}
		});
	}

	/**
	 * Three paths: a client and a flow fetch the modules; a client without a flow starts flow
	 * selection; no client shows every registered module locally, with no server call.
	 */
	protected void requestGetModules(){
		String cliId = getCliId();
		if(!TextUtils.isEmpty(cliId)){
			if(TextUtils.isEmpty(patrol_setting_id)){
				onClientChanged(cliId);
			}else{
				pushEvent("/patrol/set/modules", buildGetModulesValues());
			}
		}else{
			postCompleteRefresh();
			
			showAllModules();
		}
	}

	/**
	 * Combines the values from plugins with pat_type, the client and, when one is set, the flow.
	 */
	private HashMap buildGetModulesValues() {
		HashMap<String, String> values = WUtils.buildHttpValuesByPlugin(this);
		values.put("pat_type", getPatType());
		values.put("cli_id", getCliId());
		if(!TextUtils.isEmpty(patrol_setting_id)) {
			values.put("patrol_setting_id", patrol_setting_id);
		}
		return values;
	}

	/**
	 * For the user's own visit, the switch button is shown only when set_count is above 1; for
	 * anyone else it stays hidden.
	 */
	protected void handleGetModules(Event event){
		if(event.isSuccess()){
			mShopInspectionSettings = event.findReturnParam(ShopInspectionSettings.class);
			try {
				JSONObject jobj = event.findReturnParam(JSONObject.class);
				if(IMKernel.isLocalUser(mUid)) {
					int setCount = jobj.optInt("set_count");
					mTitleRightView.setVisibility(setCount > 1?View.VISIBLE:View.GONE);				
				} else mTitleRightView.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only when set_count is 0 and there is no visit id; the caller then stops
	 * refreshing. A missing set_count reads as 0 through optInt. hasFlow keeps the answer for
	 * checkModuleCanLauncher.
	 */
	protected boolean checkHasEnableFlow(Event event) {
		if(event.isSuccess()) {
			try {
				int setCount = event.findReturnParam(JSONObject.class).optInt("set_count");
				hasFlow = setCount != 0;
				if(setCount == 0 && mPatCliId == null) {
					ToastManager.getInstance().show(R.string.shopinspection_flow_0);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void requestLaunchInfoItem(InfoItemAdapter.InfoItem infoItem, View view) {
		String infoId = mMapFunIdToModuleId.get(infoItem.getId());
		if(infoId != null) {
			if (requestLaunchInfoItem != null) {
				return;
			} else {
				// launch only after the server confirms the module may be reported
				requestLaunchInfoItem = infoItem;
				requestLaunchView = view;
				HashMap<String,String> values = new HashMap<String, String>();
				values.put("pat_cli_id", getPatCliId());
				values.put("data_id",infoId);
				pushEvent("/patrol/set/checkReport",values);
				return;
			}			
		}
		super.requestLaunchInfoItem(infoItem, view);
	}
	
	private InfoItemAdapter.InfoItem requestLaunchInfoItem;
	private View requestLaunchView;
	private boolean hasFlow;
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode("/patrol/set/modules")){
			if(event.isSuccess()){
				mHasGetModule = true;
				hideFailView();
				
				if(checkHasEnableFlow(event)) {
					disableRefresh();
					return;
				}
				
				handleGetModules(event);
				// The grid is built before startRefresh, so the detail reply finds every module
				// cell in place.
				onGetModulesSuccess(event.findReturnParam(List.class));
				startRefresh();
			}else{
				mPullToRefreshPlugin.onRefreshFail(event);
			}
		}else if(event.isEventCode("/patrol/set/list")) {
			if(event.isSuccess()) {
				// More than one flow opens the picker. Exactly one relaunches with it. None, while
				// a flow is set, relaunches with no flow. None, with no flow set, shows a toast
				// and closes the page.
				List<ShopInspectionFlow> flows = event.findReturnParam(List.class);
				if(flows != null) {
					mTitleRightView.setVisibility(View.GONE);
					if(flows.size() > 1) {
						mTitleRightView.setVisibility(View.VISIBLE);
						launchSwitchFlowActivity();
					}else if(flows.size() == 1){
						ShopInspectionFlow flow = flows.get(0);
						if(flow == null) {
							throw new IllegalArgumentException("flow error");
						}
						switchFlow(flow.getId());
					}else if(!TextUtils.isEmpty(patrol_setting_id)) {
						switchFlow(null);
					}else {
						ToastManager.getInstance().show(R.string.shopinspection_flow_0);
						finish();
					}
				}
			}
		}else if(event.isEventCode("/patrol/set/rememberGet")) {
			if(event.isSuccess()) {
				JSONObject jobj = event.findReturnParam(JSONObject.class);
				String remember_set_id = jobj.optString("remember_patrol_set_id");
				// An empty or "0" remembered flow means none was stored, so the flow list is asked
				// for with the same client values.
				if(TextUtils.isEmpty(remember_set_id) || "0".equals(remember_set_id)) {
					HashMap<String, String> values = event.findParam(HashMap.class);
					pushEvent("/patrol/set/list", values);
				}else {
					switchFlow(remember_set_id);
				}
			}
		}else if(event.isEventCode("/Patrol/Sign")){
			if(event.isSuccess()) {
				HashMap<String, Object> values = event.findParam(HashMap.class);
				if(values!=null && values.containsKey("type") && "1".equals(values.get("type"))){
					mTitleRightView.setVisibility(View.GONE);
				}
			}
		}else if(event.isEventCode("/patrol/set/checkReport")){
			if(event.isSuccess()) {
				if(requestLaunchInfoItem != null && requestLaunchView != null) {
					super.requestLaunchInfoItem(requestLaunchInfoItem, requestLaunchView);
				}
				
			}
			// Cleared on failure too, so the next tap can ask again.
			requestLaunchInfoItem = null;
			requestLaunchView = null;
		}
	}

	
	private ShopInspectionDetail mBaseItem;
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		if(event.isSuccess()){
			mBaseItem = event.findReturnParam(ShopInspectionDetail.class);
			setFieldsItemValues(mBaseItem.mPropertys);
			// A requested field launches once: the extra is blanked in the intent so that later
			// refreshes do not launch it again.
			String fieldsId = getIntent().getStringExtra("fill_launch_fields_id");
			if(!TextUtils.isEmpty(fieldsId)){
				getIntent().putExtra("fill_launch_fields_id", "");
				requestLaunchInfoItem(fieldsId, null);
			}
			
			if(IMKernel.isLocalUser(mUid)) {
				// Once the user's own visit has a sign value, the page reads as a detail page.
				if(!checkEmpty("sign")){
					mTextViewTitle.setText(getString(R.string.shopinspection) + getString(R.string.detail));
				}
			}
			
			if(isSigned()) {
				mTitleRightView.setVisibility(View.GONE);
			}
		}
		postCompleteRefresh();
	}

	/**
	 * Signed in means arrive_shop_time is non-empty and not "0"; isSignOuted applies the same test
	 * to leave_shop_time.
	 */
	private boolean isSigned() {
		if(mBaseItem != null) {
			String signInTime = mBaseItem.mPropertys.getStringValue("arrive_shop_time");
			if(!TextUtils.isEmpty(signInTime) && !"0".equals(signInTime)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isSignOuted() {
		if(mBaseItem != null) {
			String signOutTime = mBaseItem.mPropertys.getStringValue("leave_shop_time");
			if(!TextUtils.isEmpty(signOutTime) && !"0".equals(signOutTime)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onPatCliIdCreated(String cliId, HashMap<String, String> values) {
		mPatCliId = cliId;
		values.put("id", cliId);
		JSONObject json = WUtils.safePutMapToJsonObject(null, values);
		if(mBaseItem == null){
			try {
				mBaseItem = JsonParseUtils.buildObject(ShopInspectionDetail.class, json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			JsonParseUtils.parseAll(json, mBaseItem);
		}
		
		Collection<PlanPatCliIdGeneratePlugin> plugins = getPlugins(PlanPatCliIdGeneratePlugin.class);
		for(PlanPatCliIdGeneratePlugin plugin : plugins){
			plugin.onPlanPatCliIdGenerated(cliId);
		}
	}
	
	/**
	 * Cells follow the HashMap's key order, not numeric order, when there is no client.
	 */
	private void showAllModules(){
		List<ShopInspectionModule> modules = new ArrayList<ShopInspectionModule>();
		for(String moduleId : mMapIdToFunId.keySet()){
			modules.add(new ShopInspectionModule(moduleId));
		}
		onGetModulesSuccess(modules);
	}
	
	/**
	 * Module ids with no registered function id are skipped. mModuleFunIds keeps the server's
	 * order for the summary list, and mMustModuleFunIds keeps the required modules in that order
	 * for the sequence check.
	 */
	protected void onGetModulesSuccess(List<ShopInspectionModule> modules){
		for(ShopInspectionModule module : modules){
			String id = module.getId();
			String funId = mMapIdToFunId.get(id);
			if(funId != null){
				ChildModuleFieldsItem.ChildModuleFieldsItemBuilder builder = mMapFunIdToModuleInfo.get(funId);
				mModuleFunIds.add(funId);
				if(module.is_must) mMustModuleFunIds.add(funId);
				if(builder != null){
					new ChildModuleFieldsItem(funId, "sign", this, builder,mChildModuleInfoShower,module.is_must)
						.buildFillItem(this, mChildModuleAdapter);
				}
			}
		}
	}
	
	private List<String> mModuleFunIds = new ArrayList<>();
	private List<String> mMustModuleFunIds = new ArrayList<>();
	
	interface ChildModuleInfoShower{
		public void addChildModuleInfo(ChildModuleInfo info);
		public void removeChildModuleInfo(String id);
	}
	
	/**
	 * Adds its own wrapped adapter as a separate section and leaves the passed adapter unused;
	 * gray separators go above and below the rows.
	 */
	private class ChildModuleInfoFieldsItem extends FieldsItem implements ChildModuleInfoShower{

		public ChildModuleInfoFieldsItem(String fieldsId) {
			super(fieldsId);
		}

		@Override
		public void onBuildFillItem(FillActivity activity, InfoItemAdapter adapter) {
			mAdapter = new InfoAdapter();
			activity.addAdapterToSection(
					new AutoBottomGrayAdapterWrapper(
					new GraySeperatorAutoTopAdapterWrapper(mAdapter)));
		}
		
		private InfoAdapter mAdapter;
		
		/**
		 * Used by the sequence check to tell whether a module already has a summary row.
		 */
		public boolean hasItem(String funId) {
			List<ChildModuleInfo> items = mAdapter.getAllItem();
			for(ChildModuleInfo item : items){
				if(item.funId.equals(funId)) return true;
			}
			return false;
		}
		
		@Override
		public void addChildModuleInfo(ChildModuleInfo info) {
			// Example: the module order is [12, 13, 14] and the rows are [12, 14]. Adding 13 gives
			// index 1; row 12 (index 0) increments insert to 1, and row 14 (index 2) breaks the
			// loop, so 13 goes in at position 1.
			if(!mAdapter.updateItem(info)){
				// keep entries in the order of the module list
				int index = mModuleFunIds.indexOf(info.funId);
				int insert = 0;
				for(ChildModuleInfo item : mAdapter.getAllItem()){
					if(index < mModuleFunIds.indexOf(item.funId)){
						break;
					}
					insert++;
				}
				if(insert == mAdapter.getAllItem().size()){
					mAdapter.addItem(info);
				}else{
					mAdapter.addItem(insert, info);
				}
			}
		}
		
		@Override
		public void removeChildModuleInfo(String id) {
			mAdapter.removeItemById(id);
		}
		
		private class InfoAdapter extends SetBaseAdapter<ChildModuleInfo> implements View.OnClickListener{

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				if(v == null){
					LinearLayout ll = new LinearLayout(parent.getContext());
					v = ll;
					ll.setBackgroundResource(R.drawable.selector_list_item_bg);
					ll.setMinimumHeight(WUtils.dipToPixel(60));
					ll.setPadding(WUtils.dipToPixel(14), 0, WUtils.dipToPixel(14), 0);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.setGravity(Gravity.CENTER_VERTICAL);
						
					TextView tvName = new TextView(parent.getContext());
					tvName.setCompoundDrawablePadding(WUtils.dipToPixel(5));
					tvName.setId(R.id.tvName);
					tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					SystemUtils.setTextColorResId(tvName, R.color.normal_black);
					ll.addView(tvName,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT, 1));
					
					TextView tvInfo = new TextView(parent.getContext());
					tvInfo.setId(R.id.tvInfo);
					tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					SystemUtils.setTextColorResId(tvInfo, R.color.gray);
					LinearLayout.LayoutParams lpIntro = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lpIntro.leftMargin = WUtils.dipToPixel(5);
					ll.addView(tvInfo,lpIntro);
					
					ImageView ivArrow = new ImageView(parent.getContext());
					ivArrow.setImageResource(R.drawable.gen2_arrow_gray);
					LinearLayout.LayoutParams lpArrow = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lpArrow.leftMargin = WUtils.dipToPixel(7);
					ll.addView(ivArrow,lpArrow);
					
					ll.setOnClickListener(this);
				}
				
				ChildModuleInfo info = (ChildModuleInfo) getItem(position);
				TextView tvName = (TextView) v.findViewById(R.id.tvName);
				if(info.hasDraft){
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					ssb.append(info.moduleName);
					ssb.append(WUtils.buildDraftShowString());
					tvName.setText(ssb);
				}else{
					tvName.setText(info.moduleName);
				}
				if(info.hasData){
					tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen2_state_agree_blue, 0, 0, 0);
				}else{
					tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gen2_state_agree_gray, 0, 0, 0);
				}
				// The tag lets onClick find the row's data.
				v.setTag(info);
				TextView tvInfo = (TextView) v.findViewById(R.id.tvInfo);
				// The displayer renders the text when it returns true; otherwise the plain info
				// text is set.
				if(info.displayer == null 
				|| !info.displayer.displayInfo(tvInfo, info.info, InfoItemAdapter.InfoItem.build(""))){
					tvInfo.setText(info.info);
				}
				return v;
			}

			@Override
			public void onClick(View v) {
				Object obj = v.getTag();
				if(obj != null && obj instanceof ChildModuleInfo){
					ChildModuleInfo info = (ChildModuleInfo) obj;
					if(info.launchProvider != null){
						info.launchProvider.onLaunchChildModuleInfo(info);
					}
				}
			}
			
		}
		
		// appends a gray spacer row below the wrapped items
		private class AutoBottomGrayAdapterWrapper extends AdapterWrapper{

			public AutoBottomGrayAdapterWrapper(ListAdapter adapter) {
				super(adapter);
			}
			
			@Override
			public int getCount() {
				// The spacer row is added only when there are items, so an empty list takes no
				// space.
				int c = super.getCount();
				if(c > 0){
					return c + 1;
				}
				return 0;
			}
			
			@Override
			public int getViewTypeCount() {
				// The spacer uses the next unused view type, which equals the wrapped adapter's
				// type count.
				return super.getViewTypeCount() + 1;
			}
			
			@Override
			public int getItemViewType(int position) {
				if(position == super.getCount()){
					return super.getViewTypeCount();
				}
				return super.getItemViewType(position);
			}
			
			@Override
			public Object getItem(int position) {
				if(position == super.getCount()){
					return null;
				}
				return super.getItem(position);
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(position == super.getCount()){
					View v = convertView;
					if(v == null){
						v = new View(parent.getContext());
						v.setMinimumHeight(WUtils.dipToPixel(10));
						v.setBackgroundColor(ShopInspectionFillActivity.this.getResources().getColor(R.color.statistic_bg));
					}
					return v;
				}
				return super.getView(position, convertView, parent);
			}
			
		}
	}
	
	/**
	 * Summary row for one module. The two-argument constructor uses the id as the function id too.
	 */
	static class ChildModuleInfo extends IDObject{
		private static final long serialVersionUID = 1L;
		CharSequence			moduleName;
		CharSequence			info;
		boolean					hasDraft;
		boolean					hasData;
		String					funId;
		InfoItemAdapter.InfoItemDisplayer	displayer;
		ChildModuleInfoLaunchProvider		launchProvider;
		
		public ChildModuleInfo(String id,CharSequence moduleName) {
			this(id,id,moduleName);
		}
		
		public ChildModuleInfo(String id,String funId,CharSequence moduleName) {
			super(id);
			this.funId = funId;
			this.moduleName = moduleName;
		}
		
		public ChildModuleInfo setInfo(CharSequence info) {
			this.info = info;
			return this;
		}
		
		public ChildModuleInfo setInfoItemDisplayer(InfoItemAdapter.InfoItemDisplayer result) {
			this.displayer = result;
			return this;
		}

		public ChildModuleInfo setHasDraft(boolean hasDraft) {
			this.hasDraft = hasDraft;
			return this;
		}
		
		public ChildModuleInfo setHasData(boolean hasData) {
			this.hasData = hasData;
			return this;
		}
		
		public ChildModuleInfo setLaunchProvider(ChildModuleInfoLaunchProvider launchProvider) {
			this.launchProvider = launchProvider;
			return this;
		}
	}
	
	interface ChildModuleInfoLaunchProvider {
		public void onLaunchChildModuleInfo(ChildModuleInfo info);
	}

	@Override
	public boolean isModify() {
		return false;
	}

	@Override
	protected boolean onCheckFillChange() {
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result with a DataContext switches flow. An OK result without one closes the page.
		// Any other result leaves it open.
		if(requestCode == RequestCode_SwitchFlow && resultCode == RESULT_OK) {
			if(data != null) {
				DataContext dc = (DataContext) data.getSerializableExtra("result");
				if(dc != null) {
					switchFlow(dc.getId());
				}else {
					finish();
				}
			}else {
				finish();
			}
		}
	}
	
	@Override
	public void onSetDataContext(String key, DataContext dc) {
		super.onSetDataContext(key, dc);
		// Only a client the user picked starts the flow lookup for that client.
		if(isSetFindResultFromChoose() && key.equals("cli_id")){
			onClientChanged(dc.getId());
		}
	}

	protected void onClientChanged(String cliId){
		HashMap<String,String> values = new HashMap<String, String>();
		values.put("cli_id", cliId);
		pushEvent("/patrol/set/rememberGet", values);
	}
	
	/**
	 * Sent as pat_type when modules are requested. Subclasses may override it.
	 */
	public String getPatType(){
		return "1";
	}
	
	@Override
	public boolean checkModuleCanLauncher(String funId) {
		// Checks run in order: disabled text from the settings, then sign-out with no flow, then
		// the required order.
		if(mShopInspectionSettings != null && !TextUtils.isEmpty(mShopInspectionSettings.disabled_content)) {
			ToastManager.getInstance().show(mShopInspectionSettings.disabled_content);
			return false;
		}
		if(isSignOuted() && !hasFlow) {
			ToastManager.getInstance().show(R.string.shop_no_flow_tip);
			return false;
		}
		// required modules must be filled in order when configured so
		if(mShopInspectionSettings != null && mMustModuleFunIds != null){
			// Example: the required modules are [13, 14, 15]. Launching 15 needs a summary row for
			// 14; launching 13, the first, skips the check. Only the module directly before is
			// checked.
			if(mShopInspectionSettings.is_must_in_seq && mMustModuleFunIds.contains(funId) 
					&& !mMustModuleFunIds.get(0).equals(funId)) {
				for(int i = 0;i<mMustModuleFunIds.size();i++) {
					if(mMustModuleFunIds.get(i).equals(funId)) {
						if(!mChildModuleInfoShower.hasItem(mMustModuleFunIds.get(i-1))){
							showYesNoDialog(R.string.ok, 0, R.string.shop_sort_tip, null);
							return false;
						}
					}
				}
			}
		}
		return true;
	}
}
