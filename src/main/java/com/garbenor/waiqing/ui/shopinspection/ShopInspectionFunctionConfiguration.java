/*
 * Plugs the shop-inspection feature into the app's function framework. The constructor registers a
 * private plugin under the function id, attaches client-work plugins to the client function "9",
 * and reads three flags from shared preferences; onLoad then registers offline download, upload
 * and request handlers with OfflineManager. onOverrideUrlLoading turns native-navigation and chart
 * URLs from web pages into activity launches. onHttpLogined refreshes the flags from the login
 * response, persists them and fires a UI update, and the function card plugin reads two of them to
 * decide whether to offer a plan-adding button.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.SharedPreferenceDefine;
import com.garbenor.core.XApplication;
import com.garbenor.core.module.HttpLoginListener;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.main.FunctionCardButtonInfo;
import com.garbenor.waiqing.activity.main.FunctionCardProvider;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionInfo;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.Auth;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SearchFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.TimeFilterItem;
import com.garbenor.waiqing.ui.a.plan.PlanDataContext;
import com.garbenor.waiqing.ui.a.plan.PlanFillLaunchPlugin;
import com.garbenor.waiqing.ui.a.plan.PlanSearchActivity;
import com.garbenor.waiqing.ui.a.plan.PlanUtils;
import com.garbenor.waiqing.ui.a.plan.client.PlanClientSortProvider;
import com.garbenor.waiqing.ui.a.web.WebUrlOverridePlugin;
import com.garbenor.waiqing.ui.a.web.WebViewActivity;
import com.garbenor.waiqing.ui.analyze.BusinessAnalysisSubActivity;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.clientmanage.analysis.ClientAnalyzeeListActivity;
import com.garbenor.waiqing.ui.clientmanage.analysis.NoSaleListBuilder;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientNeedable;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientWorkCoverListConfigurationCreator;
import com.garbenor.waiqing.ui.clientmanage.plugin.SimpleClientWorkExecutePlugin;
import com.garbenor.waiqing.ui.clientmanage.plugin.SimpleClientWorkListFilterItemPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.locus.BusinessDataGroup;
import com.garbenor.waiqing.ui.locus.BusinessInfo;
import com.garbenor.waiqing.ui.locus.LocusBusinessNamePlugin;
import com.garbenor.waiqing.ui.locus.LocusBusinessUIPlugin;
import com.garbenor.waiqing.ui.managereport.ManageReportSetActivity;
import com.garbenor.waiqing.ui.managereport.ManageReportSetPlugin;
import com.garbenor.waiqing.ui.offline.OfflineActivityLaunchPlugin;
import com.garbenor.waiqing.ui.offline.OfflineManager;
import com.garbenor.waiqing.ui.offline.OfflineUtils;
import com.garbenor.waiqing.ui.offline.OfflineStorePlanActivity;
import com.garbenor.waiqing.ui.offline.OfflineStorePlanDownloadFileHandler;
import com.garbenor.waiqing.ui.offline.StoreGetDetailOfflineHttpProvider;
import com.garbenor.waiqing.ui.offline.StoreGetModuleOfflineHttpProvider;
import com.garbenor.waiqing.ui.offline.StoreOfflineDataDownloadUIProvider;
import com.garbenor.waiqing.ui.offline.StoreOfflineUploadDataProvider;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ShopInspectionFunctionConfiguration extends FunctionConfiguration implements WebUrlOverridePlugin,ManageReportSetPlugin
	,ClientNeedable,PlanClientSortProvider,HttpLoginListener{
	
	/**
	 * Permission flags cached between sessions: they default to true until the first login
	 * response overwrites them in onHttpLogined, and use_plan together with plan_auth gates the
	 * plan button in FunIdPlugin.
	 */
	boolean use_plan,plan_auth,view_type;
	
	public ShopInspectionFunctionConfiguration(String funId,Class<?> cls) {
		super(funId,cls);
		
		// FunIdPlugin is an inner class, so it reads the current use_plan and plan_auth values and
		// can call launchActivity and getFillActivityClass on this configuration.
		FunctionManager.registerFunIdPlugin(funId, new FunIdPlugin());
		
		manageAppPlugin(this);
        this.setShortNameId(R.string.shopinspection);
        
        // These plugins are filed under the client function id "9" rather than this function's id,
        // so the client-management screens pick them up; the filter plugin is bound to the
        // "plan_visit_status" key.
        this.manageFunIdPlugin(getClientFunId(), new SimpleClientWorkExecutePlugin(funId));
        this.manageFunIdPlugin(getClientFunId(), new SimpleClientWorkListFilterItemPlugin("plan_visit_status", funId));
		this.manageFunIdPlugin(getClientFunId(), new ClientManageFunIdPlugin());
		
		// Publishing this object through the interface helper lets plan screens find
		// getDefaultClientSortId and onAddClientSortInfo as a PlanClientSortProvider.
		this.getInterfaceHelper().setInterface(PlanClientSortProvider.class, this);
		OfflineManager.getInstance().registerUploadUrl("25", "/offline/uppatrol");
		
	    // The true defaults mean the plan button is offered on a fresh install until a login
	    // response says otherwise.
	    use_plan = SharedPreferenceDefine.getBooleanValue("use_plan", true); 
	    plan_auth = SharedPreferenceDefine.getBooleanValue("plan_auth",true);
	      view_type = SharedPreferenceDefine.getBooleanValue("view_type",true);
	}
	
    @Override
    protected void onLoad() {
        super.onLoad();
        // super.onLoad runs first, then every offline hook is registered on the shared
        // OfflineManager singleton.
        OfflineManager.getInstance().registerDownloadFileHandler(Record.class, new OfflineStorePlanDownloadFileHandler());
        // Keys "27" and "25" each get their own StoreOfflineUploadDataProvider instance; "25" also
        // has its upload URL registered in the constructor.
        OfflineManager.getInstance().registerUploadDataProvider("27", new StoreOfflineUploadDataProvider());
        OfflineManager.getInstance().registerUploadDataProvider("25", new StoreOfflineUploadDataProvider());
        // Request paths are mapped to providers that serve them while offline;
        // "/offline/downpatrol" is the same key that onInterceptLaunchOfflineActivity checks for
        // downloaded data.
        OfflineManager.getInstance().registerOfflineHttpProvider("/patrol/det", new StoreGetDetailOfflineHttpProvider());
        OfflineManager.getInstance().registerOfflineHttpProvider("/patrol/set/modules", new StoreGetModuleOfflineHttpProvider());
        OfflineManager.getInstance().registerOfflineDataDownloadUIProvider("/offline/downpatrol", new StoreOfflineDataDownloadUIProvider());
    
    }
    
    @Override
	public String getClientFunId() {
		return "9";
	}

	@Override
	public CharSequence onShowExtraInfo(Propertys p,String propertyName) {
		return null;
	}

	@Override
	public String getDefaultClientSortId() {
		return "1";
	}

	@Override
	public void onAddClientSortInfo(List<IdAndName> list) {
		// The ids here must include the value returned by getDefaultClientSortId, which is "1".
		list.add(new IdAndName("1", WUtils.getString(R.string.shopvisitenumbertolow)));
		list.add(new IdAndName("2", WUtils.getString(R.string.shopvisitenumbertohight)));
		list.add(new IdAndName("3", WUtils.getString(R.string.unshopvisittimetolow)));
	}
	
	private class FunIdPlugin implements OfflineActivityLaunchPlugin,LocusBusinessNamePlugin,LocusBusinessUIPlugin,PlanFillLaunchPlugin,FunctionCardProvider{

        /**
         * Returns true in every case, so the caller never goes on to its own offline launch. With
         * the "/offline/downpatrol" data downloaded it opens OfflineStorePlanActivity as
         * single-top; otherwise it shows the no-download dialog, but only when the activity is a
         * BaseActivity, and does nothing else for other activities.
         */
        @Override
		public boolean onInterceptLaunchOfflineActivity(Activity act,
				FunctionInfo funInfo) {
			if(OfflineManager.getInstance().isOfflineDataDownloaded("/offline/downpatrol")){
				Intent intent = new Intent(act,OfflineStorePlanActivity.class);
				intent.putExtras(FunUtils.buildOfflineBundle(funInfo));
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				act.startActivity(intent);
			}
			else if(act instanceof BaseActivity){
				BaseActivity baseAct = (BaseActivity)act;
				OfflineUtils.showNoDownloadDialog(baseAct, baseAct.getString(R.string.offline_my_store), false);
			}
			return true;
		}

		@Override
		public void onInitPlanFillBundle(Bundle bundle,
				PlanDataContext context,HashMap<String,Propertys> mapProperty) {
			// The fill bundle uses the current fixed system time converted from milliseconds to
			// seconds and the local IM user as the performer.
			ShopInspectionUtils.buildFillBundle(bundle, context.plan_cli_id, 
					XApplication.getFixSystemTime()/1000, context.cli_id, IMKernel.getLocalUser());
		}

		@Override
		public int getGroupDataIcon(BusinessDataGroup group) {
			return 0;
		}

		@Override
		public String getFunName() {
			return null;
		}

		@Override
		public int getMapMarkerResId(BusinessInfo info) {
			return R.drawable.selector_track_map2_blue;
		}

		@Override
		public int getMapMarkerTextSelectColor(BusinessInfo info) {
			return 0;
		}

		@Override
		public int getListModeIcon(BusinessInfo info) {
			return R.drawable.track_timeline_shop;
		}

		@Override
		public boolean canLaunchDetail(String id, BusinessDataGroup group) {
			return true;
		}

		@Override
		public String getBusinessName(String business_type) {
			return WUtils.getString(R.string.shopinspection_sign);
		}
		
		@Override
		public void onCreateFunctionCardButtonInfo(final String funId,final BaseActivity activity,List<FunctionCardButtonInfo> list) {
			// The plan button needs both flags set; if either is false only the plain add button
			// below is offered.
			if(use_plan && plan_auth){
				list.add(new FunctionCardButtonInfo(activity.getString(R.string.visit_plan_add), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The tap first fetches authorization for this function id, and only a
						// successful event passes the returned Auth on to the plan-fill launch; a
						// failed event leaves the tap without effect.
						activity.pushEvent(WQEventCode.HTTP_GetAuth, new Object[]{funId}).
						addEventListener(new EventManager.OnEventListener() {
							
							@Override
							public void onEventRunEnd(Event evt) {
								if(evt.isSuccess()){
									Auth auth = evt.findReturnParam(Auth.class);
									PlanUtils.checkPlanAuthAndLaunchPlanFill(
											activity, ShopInspectionAddPlanActivity.class, auth, funId);
								}
							}
						});
					}
				}));
			}
			
			// This add button is always appended, and its label is the "add" string followed by
			// the feature name.
			list.add(new FunctionCardButtonInfo(activity.getString(R.string.add)+activity.getString(R.string.shopinspection), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					launchActivity(activity, getFillActivityClass(), null);
				}
			}));
		}
		
	}
	
	@Override
	public CharSequence getFillText(boolean bAdd) {
		return super.getFillText(bAdd);
	}
	
	@Override
	protected void onLaunchDetailActivity(Activity activity, Bundle bundle) {
		// Each of id, cli_id and uid must be non-empty and time must be positive; if any check
		// fails the method returns without launching anything.
		String id = bundle.getString("id");
		if(TextUtils.isEmpty(id)){
			return;
		}
		String cli_id = bundle.getString("cli_id");
		if(TextUtils.isEmpty(cli_id)){
			return;
		}
		String user_id = bundle.getString("uid");
		if(TextUtils.isEmpty(user_id)){
			return;
		}
		long time = bundle.getLong("time",0);
		if(time <= 0){
			return;
		}
		// The incoming bundle is handed back to buildFillBundle together with the time in seconds,
		// for example time 1700000000000 gives 1700000000.
		SystemUtils.launchActivity(activity, ShopInspectionFillActivity.class,
				ShopInspectionUtils.buildFillBundle(bundle, id, time/1000, cli_id, user_id));
	}

	@Override
	public boolean onOverrideUrlLoading(final Activity activity, String url) {
		// The branches are tested in order and the first match wins. The chart branch matches
		// "web/chart/patrol" anywhere in the URL, while the other branches need a scheme prefix.
		if(url.startsWith("xbwq://navigate.native.patrol_list")){
			FunUtils.launchFunctionActivity(activity, "25");
			return true;
		}
		else if(url.contains("web/chart/patrol")){
			launchActivity(activity, BusinessAnalysisSubActivity.class, 
					WebViewActivity.buildLaunchBundle(url, WUtils.getUrlParam(url, "title"), false, false));
			return true;
		}
		else if(url.startsWith("xbwq://navigate.native.patrol_history_list")){
			// cli_id is taken from the JSON in the "params" argument when that argument is
			// present. If the JSON cannot be parsed or has no "cli_id" key, getString throws and
			// the plain "cli_id" URL parameter is used as a fallback.
			String params_str = WUtils.getUrlParam(url, "params");
			String cli_id;
			if(TextUtils.isEmpty(params_str)){
				cli_id = WUtils.getUrlParam(url, "cli_id");
			}else{
				JSONObject object;
				try {
					object = new JSONObject(params_str);
					cli_id = object.getString("cli_id");
				} catch (Exception e) {
					cli_id = WUtils.getUrlParam(url, "cli_id");
					e.printStackTrace();
				}
			}
			
			// With no client id the tab activity opens on page 1; with an id, the record list for
			// that single client opens.
			if(TextUtils.isEmpty(cli_id)){
				Bundle bundle = new Bundle();
				bundle.putInt("page", 1);
				launchActivity(activity, ShopInspectionTabActivity.class, bundle);
			}else{
				Bundle bundle = new Bundle();
				bundle.putString("id", cli_id);
				launchActivity(activity, ShopInspectionRecordClientActivity.class, bundle);
			}
			
			return true;
		}
		else if(url.startsWith("xbwq://navigate.native.patrol_user_progress_list")){
			// The JSON must hold uid, name, time_start and time_end. A missing key or missing
			// params throws, the exception is caught, and control falls through to the final
			// return false, so the URL is not consumed.
			String params_str = WUtils.getUrlParam(url, "params");
			try {
				JSONObject object = new JSONObject(params_str);
				String uid = object.getString("uid");
				String user_name = object.getString("name");
				long time_start = object.getLong("time_start");
				long time_end = object.getLong("time_end");
				
				Bundle b = new Bundle();
				b.putString("uid", uid);
				b.putString("name", user_name);
				// time_start and time_end are renamed to start_time and end_time for the progress
				// activity.
				b.putLong("start_time", time_start);
				b.putLong("end_time", time_end);
				SystemUtils.launchActivity(activity, ShopInspectionAnalysisProgressActivity.class,b);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(url.startsWith("xbwq://navigate.native.patrol_det_progress_list")){
			// This branch matches the user branch except that it keys the progress activity by
			// dept_id instead of uid; it has the same fall-through to false when parsing fails.
			String params_str = WUtils.getUrlParam(url, "params");
			try {
				JSONObject object = new JSONObject(params_str);
				String dept_id = object.getString("dept_id");
				String dept_name = object.getString("name");
				long time_start = object.getLong("time_start");
				long time_end = object.getLong("time_end");
				
				Bundle b = new Bundle();
				b.putString("dept_id", dept_id);
				b.putString("name", dept_name);
				b.putLong("start_time", time_start);
				b.putLong("end_time", time_end);
				SystemUtils.launchActivity(activity, ShopInspectionAnalysisProgressActivity.class,b);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(url.startsWith("xbwq://navigate.native.cli_patrol_cover")){//巡店拜访情况
			// The result of the shared cover-list handler is returned as is, so that handler
			// decides whether the URL counts as handled.
			return ClientWorkCoverListConfigurationCreator.handleWebUrlOverride(activity, getFunId(), url, ShopInspectionClientCoverListConfigurationCreator.class);
		}
		else if(url.startsWith("xbwq://navigate.native.cli_no_sale_list")){
			HashMap<String, String> params = ClientManageUtils.getMapFromUrlParams(url);
			// Only type "3" is handled here; any other or missing type falls through to return
			// false.
			if(params.get("type") != null && params.get("type").equals("3")){
				IdAndName ianCliType = ClientManageUtils.getCliTypeFromMap(params);
		    	String strDateParams = "";
		    	String timeStr = params.get("time_str");
		    	if(!TextUtils.isEmpty(timeStr)){
		    		// When time_str is given, it becomes a prefix of the form "label: " for the
		    		// left header text.
		    		strDateParams = timeStr+": ";
		    	}
		    	
		    	NoSaleListBuilder builder = new NoSaleListBuilder();
		    	builder.setCountKey("no_visit_count").setUrl("/patrol/patrol/cover")
		    	.setTimeStart(params.get("time_start")).setTimeEnd(params.get("time_end")).setTimeStr(params.get("time_str"))
		    	.setClientTypeIdAndName(ianCliType.mPropertys.getStringValue("cli_type_url_param"),
		    			ianCliType.mPropertys.getStringValue("cli_type_str"), ianCliType.getId(),ianCliType.getName())
		    	.setHeaderRightColor(String.valueOf(R.color.orange)).setDistributionBtn();
		    	// The date range is added to the left header only when both time_start and
		    	// time_end are present.
		    	if(!TextUtils.isEmpty(params.get("time_start")) && !TextUtils.isEmpty(params.get("time_end"))){
		    		builder.setHeaderLeft(strDateParams+ClientManageUtils.getCommonAnalysisDate(Long.valueOf(params.get("time_start")), Long.valueOf(params.get("time_end"))));
		    	}
		    	builder.buildTitle("3");
		    	FunUtils.launchActivity(activity, getClientFunId(), ClientAnalyzeeListActivity.class, ClientAnalyzeeListActivity.buildLaunchBundle(builder));
		    	return true;
			}
		}
		return false;
	}
	
    @Override
	public void onAddSetItem(ManageReportSetActivity act) {
		// Both report set items use the icon of this function.
		int drawable = FunUtils.getIcon(getFunId());
		act.registerSetItem("patrol", drawable, act.getString(R.string.shopinsepction_report));
		act.registerSetItem("patrol_plan", drawable, act.getString(R.string.manage_report_form, 
				act.getString(R.string.shopinspection)+act.getString(R.string.plan)));
	}
	
	@Override
	public void onCreateFilterItems(BaseActivity act, List<FilterItem> list) {
		super.onCreateFilterItems(act, list);
		// The search item and the template filter are added only for screens launched with
		// from_template. The hint depends on whether the plan type is 3, and the template filter
		// comes from the client function associated with the activity's function id.
		if(act.getIntent().getBooleanExtra("from_template", false)){
			int strResId;
			if(WUtils.getPlanType(act) == 3){
				strResId = R.string.visit_plan_search_client_hint;
			}else{
				strResId = R.string.visit_plan_search_hint;
			}
			list.add(new SearchFilterItem(act.getString(strResId), PlanSearchActivity.class).setType(1));
			FunctionConfiguration clientFunConfiguration = FunctionManager.getFunctionConfiguration(ClientManageUtils.getAssociatedClientFunId(WUtils.getFunId(act)));
			list.add(clientFunConfiguration.createTempleteFitlerItem(WUtils.getFunId(act)));
		}
		// The time filter sends "user_time" by default and "time" when the screen was opened with
		// from_user; the chosen range goes out as start_time and end_time.
		String timeKey = "user_time";
		if(act.getIntent().getBooleanExtra("from_user", false)){
			timeKey = "time";
		}
    	list.add(new TimeFilterItem(timeKey,WUtils.getString(R.string.time)).setTimeQuickOptionDataContextCreator().
    			addQuickOptionToday().addQuickOptionYesterday().addQuickOptionCurWeek().
    			addQuickOptionCurMonth().addQuickOptionCurQuarter().
    			setTimeHttpKey("start_time", "end_time").setSelectItemName(WUtils.getString(R.string.custom)));
	}

	@Override
	public void onHttpLogined(Event event, JSONObject jsonRoot) {
		
		try{
			// If "auth_list" is missing, the chained optJSONObject call throws, and the catch
			// leaves all three flags and their stored values unchanged. If only this function's
			// entry is missing, joAuth is null and each safeGetBoolean call returns false.
			JSONObject joAuth = jsonRoot.optJSONObject("auth_list").optJSONObject(getFunId());
			
			this.use_plan = safeGetBoolean(joAuth,"use_plan");
			SharedPreferenceDefine.setBooleanValue("use_plan", use_plan);
			
			this.plan_auth = safeGetBoolean(joAuth, "plan_auth");
			SharedPreferenceDefine.setBooleanValue("plan_auth", plan_auth);
			
			this.view_type = safeGetBoolean(joAuth, "view_type");
			SharedPreferenceDefine.setBooleanValue("view_type", view_type);
			// The UI update event is fired only after all three flags are stored, so listeners
			// read the new values.
			AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_UpdateFunctionUI);	
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
    /**
     * Returns false for a null or missing value and for any exception, including a null params
     * object. Of all present values only the string "0" gives false, so for example "1" gives true
     * and "0" gives false.
     */
    public static boolean safeGetBoolean(JSONObject params, String name){
	    try{
	    	if(params.isNull(name)){
	    		return false;
	    	}else{
	    		String strBoolean = params.getString(name);
	    		
	            // only "0" counts as false
	            if(!"true".equals(strBoolean) && "0".equals(strBoolean)){
	                return false;
	            }
	            return true;
	    	}
	      
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	    return false;
    }
    
}
