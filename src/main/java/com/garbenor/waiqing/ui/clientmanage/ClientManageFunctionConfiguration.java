/*
 * Configures the client-management function and answers the plugin hooks it registers for. The
 * constructor sets the tab and find screens, the find style, a client URL provider and default
 * analysis and distribution fun ids. When getVerifyMessageBodyType returns text, it also creates a
 * message plugin. Later callbacks build the list filters, the fill and detail field layouts (with
 * the contact group delegated back through SubFieldsItemProvider), function-card buttons,
 * address-book and locus plugins, and native screens opened from web-page links. The notice type
 * and the delete-error id are fields read only after construction, so their setters must run
 * before onLoad or before the first failing request. setUrlProvider and getClientUrlProvider cast
 * the provider to ClientManageUrlProvider, so any replacement provider must be of that type.
 */
package com.garbenor.waiqing.ui.clientmanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.loopj.android.http.RequestParams;
import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.jsbridge.CustomJSFunPluginCreatorPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Creator;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager.OnEventListener;
import com.garbenor.core.ToastManager;
import com.garbenor.core.http.HttpResultErrorHandler;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.im.MessagePlugin;
import com.garbenor.im.vcard.VCardProvider;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.RecentUseHelper;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillActivity.FillInfoBuilder;
import com.garbenor.waiqing.activity.fun.FillActivity.LaunchActivityInfoItemLaunchProvider;
import com.garbenor.waiqing.activity.fun.FillActivity.SimpleFillDataContextHttpValueProvider;
import com.garbenor.waiqing.activity.fun.Find2Activity;
import com.garbenor.waiqing.activity.fun.ViewTypeUtils;
import com.garbenor.waiqing.activity.main.FunctionCardButtonInfo;
import com.garbenor.waiqing.activity.main.FunctionCardProvider;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.addressbooks.AddressBookTabPlugin;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.addressbooks.TabPlugin;
import com.garbenor.waiqing.function.AddFunctionSubUnreadIMNoticeProvider;
import com.garbenor.waiqing.function.FunCommonHttpParamProvider;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.function.UrlProvider;
import com.garbenor.waiqing.function.template.TemplateSelectLaunchIntercepter.FunIdProvider;
import com.garbenor.waiqing.function.template.TemplateSelectLaunchIntercepter.LaunchSelectTemplateChecker;
import com.garbenor.waiqing.http.HttpCacheManager;
import com.garbenor.waiqing.http.HttpCacheManager.CacheType;
import com.garbenor.waiqing.im.WQMessageUtils;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomTextManager;
import com.garbenor.waiqing.ui.a.fieldsitem.DividerFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem.InfoItemBuilder;
import com.garbenor.waiqing.infoitem.childviewclickhandler.PhoneInfoItemChildViewClickHandler;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.build.FieldsBuildHandler.FieldsBuilder;
import com.garbenor.waiqing.ui.a.fieldsitem.IdAndNameListValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.TwoParamValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.group.SubFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.group.SubFieldsItemProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.ChooseLocationFillHandler;
import com.garbenor.waiqing.ui.a.fieldsitem.location.ChooseLocationIconInfoItemUpdater;
import com.garbenor.waiqing.ui.a.fieldsitem.LocationValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.UIParam;
import com.garbenor.waiqing.ui.a.fieldsitem.TimeValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.ui.updater.IconInfoItemUpdater;
import com.garbenor.waiqing.ui.a.filteritem.CustomFieldsFilterItemDataLoader;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing.ui.a.filteritem.FindStyleVersion2;
import com.garbenor.waiqing.ui.a.filteritem.JsonBooleanFilterDataLoader;
import com.garbenor.waiqing.ui.a.filteritem.LookRangeFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.LookType;
import com.garbenor.waiqing.ui.a.filteritem.MultiItemFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.MultiSelectFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SearchFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.StaffFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.TimeFilterItem;
import com.garbenor.waiqing.ui.a.multilevel.ChooseItemSimpleAdapter;
import com.garbenor.waiqing.ui.a.plan.client.SelectClientActivity;
import com.garbenor.waiqing.ui.a.web.WebUrlOverridePlugin;
import com.garbenor.waiqing.ui.a.web.WebViewActivity;
import com.garbenor.waiqing.ui.analyze.BusinessAnalysisSubActivity;
import com.garbenor.waiqing.ui.clientmanage.analysis.ClientAnalyzeeListActivity;
import com.garbenor.waiqing.ui.clientmanage.analysis.ClientManageAnalysisActivity;
import com.garbenor.waiqing.ui.clientmanage.analysis.FollowListBuilder;
import com.garbenor.waiqing.ui.clientmanage.analysis.FollowRankBuilder;
import com.garbenor.waiqing.ui.clientmanage.analysis.NewClientListBuilder;
import com.garbenor.waiqing.ui.clientmanage.analysis.NewClientRankBuilder;
import com.garbenor.waiqing.ui.clientmanage.analysis.NoSaleListBuilder;
import com.garbenor.waiqing.ui.clientmanage.analysis.SaleRankBuilder;
import com.garbenor.waiqing.ui.clientmanage.analysis.StaffSaleRankBuilder;
import com.garbenor.waiqing.ui.clientmanage.im.ClientManageMessagePluginConfig;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientManageBaseCustomJSFunPlugin;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientWorkListFilterItemPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.locus.LocusActivityCreatePlugin;
import com.garbenor.waiqing.ui.managereport.ManageReportSetActivity;
import com.garbenor.waiqing.ui.managereport.ManageReportSetPlugin;
import com.garbenor.waiqing.utils.BundleBuilder;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements six plugin interfaces besides the error handler. The constructor hands this instance
 * to manageAppPlugin, and the contact group items pass it as their SubFieldsItemProvider.
 */
public class ClientManageFunctionConfiguration extends FunctionConfiguration implements HttpResultErrorHandler,
		SubFieldsItemProvider,AddressBookTabPlugin,LocusActivityCreatePlugin,ManageReportSetPlugin,WebUrlOverridePlugin,
		CustomJSFunPluginCreatorPlugin{
	
	protected static final String VALUE_CAN_ADD_CONTACT = "can_add_contact";
	protected static final String VALUE_HAS_REMARK = "can_add_remark";
	protected static final String VALUE_HAS_CHECK_REPEAT = "has_check_repeat";
	protected static final String VALUE_HAS_SETTING = "has_setting";
	
	/**
	 * Keys under which setExtendFunId stores the analysis and distribution fun ids through
	 * setValue; the constructor fills both with defaults.
	 */
	protected static final String VALUE_ANALYSIS_FUN_ID = "analysis_fun_id";
	protected static final String VALUE_DISTRIBUTION_FUN_ID = "distribution_fun_id";
	protected static final String VALUE_DISTRIBUTION_EXT_FIELDS = "distribution_has_fields";
	
	/**
	 * Field ids shared by onCreateFillFieldsItem and onCreateDetailFieldsItem, so both layouts
	 * build their items under the same ids. They are public so other classes can address these
	 * fields by id.
	 */
	public static final String ID_Name = "name";
	public static final String ID_Simple = "simple";
	public static final String ID_Code = "cli_code";
	public static final String ID_Contact = "contact";
	public static final String ID_Location = "location";
	public static final String ID_Type = "type";
	public static final String ID_Area = "area_id";
	public static final String ID_CliClassify = "cli_classify_id";
	public static final String ID_Follower = "follow_id";
	public static final String ID_CliSource = "cli_source_id";
	public static final String ID_CliLevel = "cli_level_id";
	public static final String ID_DisplayArea = "display_area";
	public static final String ID_Superior = "superior_id";
	public static final String ID_Passage = "cli_passage_ids";
	public static final String ID_Progress = "cli_progress_ids";
	public static final String ID_Telephone = "telephone";
	public static final String ID_Fax = "fax";
	public static final String ID_Web = "web";
	
	/**
	 * Ids of the basic-information and detail-information section dividers, used on both the fill
	 * and the detail screen.
	 */
	public static final String ID_DividerBasic = "basic_info";
	public static final String ID_DividerDetail = "cli_info";
	
	/**
	 * Id of the contact group item, a SubFieldsItem whose rows come from onBuildFillItems or
	 * onBuildDetailItems.
	 */
	public static final String ID_DividerContact = "contact_json";
	
	/**
	 * IM notice type under which onLoad registers the unread-notice handler; it defaults to
	 * "clientele_add" and can be replaced through setNoticeAddType.
	 */
	private String mNoticeTypeAdd = "clientele_add";
	
	/**
	 * Server error id that onHandleHttpResultError treats as a deleted client; zero or below
	 * switches that handling off.
	 */
	private int mDeleteClientErrorId = 90001;
	
	/**
	 * Calls overridable methods (setUrlProvider, setExtendFunId, getVerifyMessageBodyType) before
	 * any subclass constructor body runs. Subclass overrides of these must therefore not depend on
	 * subclass fields, which still hold their defaults at that point.
	 */
	public ClientManageFunctionConfiguration(String funId){
		super(funId, ClientManageTabActivity.class);
		setFindActivityClass(Find2Activity.class);
		setReflectPrefix(ClientManage.class.getName());
		setVariable("kehu");
		// The creator builds a new FindStyleVersion2 on every call instead of sharing one
		// instance.
		setFindStyleCreator(new Creator<FindStyle, Void>() {
			
			@Override
			public FindStyle createObject(Void data) {
				return new FindStyleVersion2();
			}
		});
		setShortNameId(R.string.customer);
		// Passes this instance to manageAppPlugin while it is still under construction, so
		// subclass state is not yet set at this point.
		manageAppPlugin(this);
		// The FunIdPlugin registered for this fun id supplies the function card buttons built in
		// its onCreateFunctionCardButtonInfo.
		manageFunIdPlugin(funId, new FunIdPlugin());
		// Sets the default analysis fun id "45" and distribution fun id "46"; a later
		// setExtendFunId call overwrites both.
		setExtendFunId("45", "46");
		
		// The anonymous subclass adds nothing to ClientManageUrlProvider. Passing it through the
		// overridden setUrlProvider also registers the settings request with the cache manager.
		setUrlProvider(new ClientManageUrlProvider() {
		});
		
		// An empty or null type skips the message plugin. Otherwise the message type is the fun's
		// base message type plus one, so a base of 500 yields 501, and it is passed with the fun
		// id and body type to the plugin config.
		String type = getVerifyMessageBodyType();
		if(!TextUtils.isEmpty(type)){
			int messageType = WQMessageUtils.getFunMessageTypeBase(funId) + 1;
			new MessagePlugin(new ClientManageMessagePluginConfig(messageType, funId, type));
		}
	}
	
	/**
	 * Stores the provider through super first and casts it afterwards. A provider that is not a
	 * ClientManageUrlProvider throws ClassCastException after it has already been stored, and a
	 * null provider throws NullPointerException at the field read. The ClientManageSetting event
	 * code is registered with HttpCacheManager under CacheType.Normal.
	 */
	@Override
	public FunctionConfiguration setUrlProvider(UrlProvider urlProvider) {
		super.setUrlProvider(urlProvider);
		HttpCacheManager.getInstance().registerCacheHttpEventCode(((ClientManageUrlProvider)urlProvider).ClientManageSetting, CacheType.Normal);
		return this;
	}

	/**
	 * Before delegating to super, registers which activities go through template selection when
	 * launched: the duplicate-check screen with no checker, the company chooser only in
	 * multi-choose mode, and the client selector on every launch, with its fun id mapped through
	 * getAssociatedClientFunId. It also adds a common HTTP parameter provider. Each call of this
	 * method repeats all of these registrations.
	 */
	@Override
	public FunctionConfiguration setTemplateId(String templateId) {
		FunctionManager.getInstance().registerLaunchSelectTemplateActivity(ClientManageCheckRepeatActivity.class);
		FunctionManager.getInstance().registerLaunchSelectTemplateActivity(CompanyChooseTabActivity.class, new LaunchSelectTemplateChecker() {
			
			@Override
			public boolean onCheckLaunchSelectTemplate(Intent intent, Activity activity) {
				// Only an intent that carries multichoose=true goes through template selection; a
				// missing extra counts as false.
				if (intent.getBooleanExtra("multichoose", false)) {
					return true;
				}
				return false;
			}
		});
		FunctionManager.getInstance().getTemplateSelectLaunchIntercepter().registerFunIdProvider(SelectClientActivity.class, new FunIdProvider() {
			
			@Override
			public String getFunId(Intent intent, Activity activity) {
				// The selector's template is looked up for the client fun associated with the
				// intent's fun_id extra, not for this configuration's own fun id.
				return ClientManageUtils.getAssociatedClientFunId(intent.getStringExtra("fun_id"));
			}
		});
		FunctionManager.getInstance().registerLaunchSelectTemplateActivity(SelectClientActivity.class, new LaunchSelectTemplateChecker() {
			
			@Override
			public boolean onCheckLaunchSelectTemplate(Intent intent, Activity activity) {
				// Every launch of the client selector is checked for a template.
				return true;
			}
		});
		
		addFunCommonHttpParamProvider(new FunCommonHttpParamProvider() {
			
			@Override
			public void onAddHttpParams(BaseActivity activity, HashMap<String, String> httpParams) {
				// Adds templet_id to function requests whenever a template id exists, except when
				// the activity was opened from parent fun "114". A missing parent_fun_id still
				// gets the parameter, because "114".equals(null) is false. For example, template
				// "t9" with parent "114" adds nothing, while with parent "12" it adds
				// templet_id=t9.
				String templetId = WUtils.getTemplateId(activity);
				String parentFunId = activity.getIntent().getStringExtra("parent_fun_id");
				if(!TextUtils.isEmpty(templetId) && !"114".equals(parentFunId)) {
					httpParams.put("templet_id", templetId);
				}
			}
		});
		return super.setTemplateId(templateId);
	}

	@Override
	protected void onLoad() {
		// super.onLoad runs first. The notice handler is then registered under whatever
		// mNoticeTypeAdd holds at this moment, together with this fun id.
		super.onLoad();
		FunctionManager.getInstance().registerFunIMNoticeHandler(mNoticeTypeAdd, new AddFunctionSubUnreadIMNoticeProvider(getFunId(), null, true));
	}
	
	/**
	 * Takes effect only when called before onLoad, because onLoad reads the field once; returns
	 * this for chaining.
	 */
	public ClientManageFunctionConfiguration setNoticeAddType(String noticeType){
		mNoticeTypeAdd = noticeType;
		return this;
	}
	
	/**
	 * Pass zero or a negative id to turn off deleted-client cleanup; returns this for chaining.
	 */
	public ClientManageFunctionConfiguration setDeleteClientErrorId(int deleteClientErrorId) {
		mDeleteClientErrorId = deleteClientErrorId;
		return this;
	}

	@Override
	public void onHandleHttpResultError(Event event, String url, RequestParams params, String result, Exception e) {
		// Only XHttpException failures are handled; any other exception, or a disabled id, leads
		// to no action at all.
		if(mDeleteClientErrorId > 0 && e instanceof XHttpException){
			XHttpException e1 = (XHttpException)e;
			if(e1.getErrorId() == mDeleteClientErrorId){//客户已删除
				// The result body must be JSON with "id" and "fun_id". A null or malformed body,
				// or a missing key, throws into the catch below, which only prints the trace. For
				// example, error 90001 with body {"id":"c7","fun_id":<this fun id>} removes c7
				// from the recent-use table.
				try {
					JSONObject jo = new JSONObject(result);
					String cliId = jo.getString("id");
					String funId = jo.getString("fun_id");
					// A deletion reported for a different fun id is ignored here, so this
					// configuration only prunes its own recent-use list.
					if(TextUtils.equals(getFunId(), funId)){
						// The table name is derived from this fun id and the Company class, so the
						// table depends on which client function is configured.
						String table = ClientManageUtils.getRecentUseTable(getFunId(), Company.class);
						RecentUseHelper.delete(table, cliId);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stores the analysis and distribution fun ids under the two VALUE_ keys; the constructor
	 * calls it once with default values.
	 */
	public ClientManageFunctionConfiguration setExtendFunId(String analysisFunId,String distributionFunId){
		setValue(VALUE_ANALYSIS_FUN_ID, analysisFunId);
		setValue(VALUE_DISTRIBUTION_FUN_ID, distributionFunId);
		return this;
	}
	
	/**
	 * Chooses between two filter sets using the from_choose extra. In choose mode, a search item
	 * and a template filter are added only when a template exists, and nothing otherwise. Outside
	 * choose mode it appends the full list after whatever super added, in this order: search, look
	 * range, region, type, route, level, optional senior filters, plugin filters, add time,
	 * follower, superior, location tagging and a hidden verify-status filter.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreateFilterItems(BaseActivity activity, List<FilterItem> filterItems) {
		super.onCreateFilterItems(activity, filterItems);
		
		if(activity.getIntent().getBooleanExtra("from_choose", false)){
			if(hasTemplate()){
				Bundle extra = new Bundle();
				Intent intent = activity.getIntent();
				//公海搜索
				extra.putBoolean("isOpenSea", intent.getBooleanExtra("isOpenSea", false));
				// The search item receives the same isOpenSea flag the list was opened with, and
				// uses type 1.
				filterItems.add(new SearchFilterItem(activity.getString(R.string.approval_common_search), SearchCompanyActivity.class)
				.setSearchBundle(extra).setType(1));
				
				filterItems.add(createTempleteFitlerItem(getFunId()));
			}
		}else{
			// When the list is opened from a map or from the client selector, it omits its own
			// search entry; both flags default to false.
			boolean fromMap = activity.getIntent().getBooleanExtra("from_map", false);
			boolean fromSelectClient = activity.getIntent().getBooleanExtra("from_selectclient", false);
			if(!fromMap && !fromSelectClient){
				Bundle extra = new Bundle();
				Intent intent = activity.getIntent();
				extra.putBoolean("isOpenSea", intent.getBooleanExtra("isOpenSea", false));
				filterItems.add(new SearchFilterItem(activity.getString(R.string.search_client), SearchCompanyActivity.class)
				.setSearchBundle(extra).setType(1));
			}
				
			// Look-range options depend on the view type. A view type that needs both the all and
			// subordinate types yields All "1", Subordinate "3", Me "2". One that is only
			// subordinate yields Subordinate-and-me "1", Subordinate "3", Me "2". Any other yields
			// only Me "2". So the value "1", sent under the "type" key, means all or
			// subordinate-and-me depending on the branch taken.
			int viewType = WUtils.getViewType(activity);
			LookRangeFilterItem item = new LookRangeFilterItem().setLookRangeHttpKey("type");
			if (ViewTypeUtils.needAllLookType(viewType)) {
				item.addLookType(new LookType.AllLookType().setHttpValue("1"));
				if (ViewTypeUtils.needSubLookType(viewType)) {
					item.addLookType(new LookType.SubordinateLookType().setHttpValue("3"));
				}
			}else if(ViewTypeUtils.isSub(viewType)){
				item.addLookType(new LookType.SubordinateAndMeLookType().setHttpValue("1"));
				item.addLookType(new LookType.SubordinateLookType().setHttpValue("3"));
			}
			// Me is added in every branch and always comes last.
			item.addLookType(new LookType.MeLookType().setHttpValue("2"));
			filterItems.add(item);
			
			// Outside choose mode, the template filter is offered only for lists opened from the
			// map.
			if (hasTemplate() && fromMap) {
				filterItems.add(createTempleteFitlerItem(getFunId()));
			}
			
			//地区
			filterItems.add(this.buildMultiSelectFilterItem(activity, "area_id", activity.getString(R.string.clientmanage_client_regional), 
					getClientUrlProvider().ClientManageGetArea, "area_id", false, "area_id"));
			//类型
			filterItems.add(this.buildMultiSelectFilterItem(activity, "cli_type", activity.getString(R.string.clientmanage_type), 
					getClientUrlProvider().ClientManageGetType, "type_id", false,"type"));
			//路线
			buildSimpleFilterItem(activity, filterItems, "cli_passage_id", R.string.clientmanage_client_road, 
					getClientUrlProvider().ClientManagePassage, "cli_passage_id", true,"cli_passage_ids");
			//等級
			buildSimpleFilterItem(activity, filterItems, "cli_level_id", R.string.clientmanage_client_level, 
					getClientUrlProvider().ClientManageGetLevel, "cli_level_id", true,"cli_level_id");
			
			
			// Region and type above are multi-select. Route and level are single-choice with an
			// extra "0" no-choice option. The classify, source and progress filters below appear
			// only with senior client management. Progress posts under cli_progress_id but gives
			// the loader the cli_progress_ids field id.
			if (FunUtils.hasSeniorClientManage()) {
				buildSimpleFilterItem(activity, filterItems, "cli_classify_id", R.string.clientmanage_client_type, 
						getClientUrlProvider().ClientManageClientType, "cli_classify_id", true,"cli_classify_id");
				
				buildSimpleFilterItem(activity, filterItems, "cli_source_id", R.string.clientmanage_client_from, 
						getClientUrlProvider().ClientManageFrom, "cli_source_id", true,"cli_source_id");
				
				buildSimpleFilterItem(activity, filterItems, "cli_progress_id", R.string.clientmanage_client_progress, 
						getClientUrlProvider().ClientManageProgress, "cli_progress_id", true,"cli_progress_ids");
				
			}
			// Each ClientWorkListFilterItemPlugin registered for this fun id may contribute items;
			// a null list is skipped. Their items land between the senior filters and the time
			// filter.
			for (ClientWorkListFilterItemPlugin plugin: FunctionManager.getFunIdPlugins(getFunId(),ClientWorkListFilterItemPlugin.class)) {
				List<FilterItem> items = plugin.useClientWorkListFilterItem(activity);
				if (items != null) {
					filterItems.addAll(items);
				}
			}
			// The time range is posted as start_time and end_time.
			filterItems.add(new TimeFilterItem("time", activity.getString(R.string.add_time))
							.setTimeHttpKey("start_time", "end_time"));
			// Follower options load through a CustomFieldsFilterItemDataLoader with no fields id
			// set, unlike the items built by the helper methods.
			SimpleFilterItem followerItem = new StaffFilterItem("follow_id");
			filterItems.add(followerItem.setFilterItemDataLoader(new CustomFieldsFilterItemDataLoader(activity))
					.setName(R.string.clientmanage_client_followup_man));
			// When the list comes from a map or the client selector, the staff picker gets this
			// fun id both as a bundle extra and as an HTTP map value.
			if (fromMap || fromSelectClient) {
				Bundle bundle = new BundleBuilder().putString("fun_id", getFunId()).build();
				ActivityValueTransfer.addHttpMapValue(bundle, "fun_id", getFunId());
				followerItem.setBundle(bundle);
			}
			filterItems.add(this.buildMultiSelectFilterItem(activity, "superior_id", activity.getString(R.string.clientmanage_superior), 
					getClientUrlProvider().ClientManageSuperior, "superior_id", true,"superior_id"));
			// The location-tag filter is left out for map lists and offers a single option, "2".
			if (!fromMap) {
				filterItems.add(new MultiItemFilterItem("is_location", R.string.clientmanage_is_tag_location)
				.addInfoItem("2", R.string.clientmanage_no_tag_location));
			}
			
			// The event code comes from the URL provider of the activity's fun id, which may
			// differ from this configuration's. A SimpleRunner is registered for it each time the
			// filters are built, so the verify loader can issue that request with caching turned
			// off.
			String eventCode = ClientManageUtils.getUrlProvider(WUtils.getFunId(activity)).ClientManageSetting;
			AndroidEventManager.getInstance().registerEventRunner(eventCode, new SimpleRunner(eventCode));
			FilterItem verifyStatusItem = new MultiItemFilterItem("verify_status", R.string.clientmanage_verify_status)
			.addInfoItem("1", R.string.report_order_verify_wait)
			.addInfoItem("2", R.string.report_order_verify_pass)
			.addInfoItem("3", R.string.report_order_verify_dis)
			.setFilterItemDataLoader(new JsonBooleanFilterDataLoader(eventCode, "is_verify").setUseCache(false));
			// The item starts hidden. Its loader is given the settings event code and the
			// is_verify key, and nothing in this method makes the item visible.
			verifyStatusItem.hide();
			filterItems.add(verifyStatusItem);
		}
	}
	
	/**
	 * The cast holds because setUrlProvider already required the same type when the provider was
	 * stored.
	 */
	protected ClientManageUrlProvider getClientUrlProvider() {
		return (ClientManageUrlProvider) getUrlProvider();
	}
	
	/**
	 * Convenience overload that builds the item and appends it to the given list.
	 */
	public void buildSimpleFilterItem(BaseActivity activity,List<FilterItem> items,String httpKey,int titleId
			,String url,String infoIdKey,boolean empty,String fieldsId) {
		items.add(buildSimpleFilterItem(activity, httpKey, titleId, url, infoIdKey, empty, fieldsId));
	}
	
	/**
	 * Resolves the title resource to text, then defers to the string-title overload.
	 */
	public FilterItem buildSimpleFilterItem(BaseActivity activity,String httpKey,int titleId
			,String url,String infoIdKey,boolean empty,String fieldsId) {
		return buildSimpleFilterItem(activity, httpKey, activity.getString(titleId), url, infoIdKey, empty, fieldsId);
	}
	
	/**
	 * Builds a single-choice filter that opens ClientManageMultiLevelActivity with parameters
	 * built from url and infoIdKey. When empty is true, an extra option with id "0" and the
	 * no-choose label is offered. fieldsId is handed to the custom-fields loader through
	 * setFieldsId.
	 */
	public FilterItem buildSimpleFilterItem(BaseActivity activity,String httpKey,String title
			,String url,String infoIdKey,boolean empty,String fieldsId) {
		Bundle bundle = ClientManageUtils.buildMultiLevelActivityParams(url, infoIdKey);
		SimpleFilterItem item = new SimpleFilterItem(httpKey,title);
		if (empty) {
			item.addOtherInfoItem(InfoItem.build("0", activity.getString(R.string.no_choose)));
		}
		item.setFilterItemDataLoader(new CustomFieldsFilterItemDataLoader(activity).setFieldsId(fieldsId));
		return item.setLaunchClass(ClientManageMultiLevelActivity.class).setBundle(bundle);
	}
	
	/**
	 * Multi-select variant of the filter. The launch bundle is built in multi mode, shows
	 * choose-bar images, uses ChooseItemSimpleAdapter and searches by the "name" key. It adds no
	 * no-choose option.
	 */
	public FilterItem buildMultiSelectFilterItem(BaseActivity activity,String httpKey,String title
			,String url,String infoIdKey,boolean empty,String fieldsId) {
		Bundle bundle = ClientManageUtils.buildMultiLevelActivityParams(url, infoIdKey, true);
		bundle.putBoolean("ischoosebarimage", true);
		bundle.putString("hlistview_chooseadapter", ChooseItemSimpleAdapter.class.getName());
		bundle.putString("search_httpkey", "name");
		SimpleFilterItem item = new MultiSelectFilterItem(httpKey,title);
		item.setFilterItemDataLoader(new CustomFieldsFilterItemDataLoader(activity).setFieldsId(fieldsId));
		return item.setLaunchClass(ClientManageMultiLevelActivity.class).setBundle(bundle);
	}
	
	/**
	 * Lays out the add/edit form in the order the items are added. The basic section holds name,
	 * short name, code, superior, contact, location, photos and the contact group. The detail
	 * section holds region, type, route, level, display area, the senior-only classify, source and
	 * progress fields, then phone, fax, website and follower.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreateFillFieldsItem(FillActivity act) {
		super.onCreateFillFieldsItem(act);
		// Switches the form to custom fields before any item is added.
		act.setUseCustomFields();
		
		//基本资料
		new DividerFieldsItem(ID_DividerBasic).setName(R.string.basic_info).addToBuild(act);
		
		// The name field reads its value from the "company" property rather than from its own id.
		new SimpleFieldsItem(ID_Name, R.string.clientmanage_client_name).setValuesDataContextCreator(new SimpleValuesDataContextCreator("company"))
		.setUseEdit().addToBuild(act);
		new SimpleFieldsItem(ID_Simple, R.string.clientmanage_client_short_name).setSimpleValuesDataContextCreator().setUseEdit()
		.setCanEmpty(true).addToBuild(act);
		
		new SimpleFieldsItem(ID_Code, R.string.clientmanage_code).setSimpleValuesDataContextCreator()
		.setUseEdit()
		.setCanEmpty(true)
		.addToBuild(act);
		// Builds the single-choice superior chooser with "name" as its extra parameter; the chosen
		// value is read back as superior_id and superior_name.
		Bundle bundle = ClientManageUtils.buildMultiLevelActivityParams(getClientUrlProvider().ClientManageSuperior
				, "superior_id", false, "name");
		bundle.putBoolean("ischoosebarimage", true);
		new SimpleFieldsItem(ID_Superior, R.string.clientmanage_superior)
		.setValuesDataContextCreator(new TwoParamValuesDataContextCreator("superior_id", "superior_name"))
		.setLaunchProvider(new LaunchActivityInfoItemLaunchProvider(ClientManageMultiLevelActivity.class)
		.setBundle(bundle))
		.setCanEmpty(true)
		.addToBuild(act);
		new SimpleFieldsItem(ID_Contact, R.string.clientmanage_client_contact).setSimpleValuesDataContextCreator().setUseEdit().addToBuild(act);
		
		
		// Location editing goes through ChooseLocationFillHandler and may be left empty; the
		// updater adds the choose-location icon to the row.
		new SimpleFieldsItem(ID_Location, R.string.location).setValuesDataContextCreator(new LocationValuesDataContextCreator())
		.setInfoItemBuilder(new InfoItemBuilder().infoItemUpdater(new ChooseLocationIconInfoItemUpdater()))
		.setUseEdit().setFillInfoBuilder(new FillInfoBuilder()
		.idPlugin(new ChooseLocationFillHandler())
		.canEmpty(true))
		.addToBuild(act);
		
		// Photos are capped at 10, watermarked with the fun id from getClientPicsWaterFunId, and
		// posted as add_pics.
		UIParam uiParam = new UIParam();
		uiParam.setMaxCount(10).setWaterFunId(getClientPicsWaterFunId());
		new PhotoFieldsItem("pics").setHttpKey("add_pics").
			setUIParam(uiParam).setPhotoFillItemHandler(new LocationPhotoFillItemHandler())
			.setValuesDataContextCreator(new LocationPhotoValuesDataContextCreator("pics"))
			.setCanEmpty(true)
			.addToBuild(act);
		
		// The rows of this group come from onBuildFillItems, with this instance acting as the
		// provider.
		new SubFieldsItem(ID_DividerContact, this).setName(R.string.clientmanage_contact_info).addToBuild(act);
		
		//客户信息
		new DividerFieldsItem(ID_DividerDetail).setName(R.string.detail_info).addToBuild(act);
		//地区
		Bundle areaBundle = ClientManageUtils.buildMultiLevelActivityParams(getClientUrlProvider().ClientManageGetArea
																			, "area_id", true, "name");
		// Region and type are multi-choice (third argument true), use the combined displayer, and
		// read existing values from cli_area_list and cli_type_list.
		areaBundle.putString("hlistview_chooseadapter", ChooseItemSimpleAdapter.class.getName());
		areaBundle.putBoolean("ischoosebarimage", true);
		new SimpleFieldsItem(ID_Area, R.string.clientmanage_client_regional)
		.setInfoItemDisplayer(new CombineDisplayer())
		.setValuesDataContextCreator(new IdAndNameListValuesDataContextCreator("cli_area_list"))
		.setFillInfoBuilder(new FillInfoBuilder()
		.launchProvider(new LaunchActivityInfoItemLaunchProvider(ClientManageMultiLevelActivity.class)
		.setBundle(areaBundle))
		.canEmpty(true))
		.addToBuild(act);
		//客户类型
		Bundle typeBundle = ClientManageUtils.buildMultiLevelActivityParams(getClientUrlProvider().ClientManageGetType
																			, "type_id", true, "name");
		typeBundle.putString("hlistview_chooseadapter", ChooseItemSimpleAdapter.class.getName());
		typeBundle.putBoolean("ischoosebarimage", true);
		new SimpleFieldsItem(ID_Type, R.string.clientmanage_type)
		.setInfoItemDisplayer(new CombineDisplayer())
		.setValuesDataContextCreator(new IdAndNameListValuesDataContextCreator("cli_type_list"))
		.setFillInfoBuilder(new FillInfoBuilder()
		.launchProvider(new LaunchActivityInfoItemLaunchProvider(ClientManageMultiLevelActivity.class)
		.setBundle(typeBundle))
		.canEmpty(true))
		.addToBuild(act);
		
		//路线
		Bundle passageBundle = ClientManageUtils.buildMultiLevelActivityParams(getClientUrlProvider().ClientManagePassage
																			, "cli_passage_id", true);
		// Route is multi-choice like region but keeps the default displayer and adapter.
		new SimpleFieldsItem(ID_Passage, R.string.clientmanage_client_road)
		.setValuesDataContextCreator(new IdAndNameListValuesDataContextCreator("cli_passage_list"))
		.setFillInfoBuilder(new FillInfoBuilder()
		.launchProvider(new LaunchActivityInfoItemLaunchProvider(ClientManageMultiLevelActivity.class)
		.setBundle(passageBundle))
		.canEmpty(true))
		.addToBuild(act);
		//等級
		Bundle levelBundle = ClientManageUtils.buildMultiLevelActivityParams(getClientUrlProvider().ClientManageGetLevel
				, "cli_level_id");
		// Level is single-choice and is read back as cli_level_id with cli_level_name.
		new SimpleFieldsItem(ID_CliLevel, R.string.clientmanage_client_level)
		.setFillInfoBuilder(new FillInfoBuilder()
		.launchProvider(new LaunchActivityInfoItemLaunchProvider(ClientManageMultiLevelActivity.class)
		.setBundle(levelBundle))
		.canEmpty(true))
		.setValuesDataContextCreator(new TwoParamValuesDataContextCreator("cli_level_id", "cli_level_name"))
		.addToBuild(act);
		//显示地区
		new SimpleFieldsItem(ID_DisplayArea, R.string.report_display_area).setSimpleValuesDataContextCreator().setUseEdit()
				.setFillInfoBuilder(new FillInfoBuilder().canEmpty(true)).addToBuild(act);
		
		// Classify, source and progress appear on the form only with senior client management; the
		// detail screen shows them regardless.
		if (FunUtils.hasSeniorClientManage()) {
			//客户分类
			new SimpleFieldsItem(ID_CliClassify, R.string.clientmanage_client_type)
			.setValuesDataContextCreator(new TwoParamValuesDataContextCreator("cli_classify_id", "cli_classify_name"))
			.setFillInfoBuilder(new FillInfoBuilder()
				.launchProvider(new LaunchActivityInfoItemLaunchProvider(ClientManageMultiLevelActivity.class)
				.setBundle(ClientManageUtils.buildMultiLevelActivityParams(getClientUrlProvider().ClientManageClientType
						, "cli_classify_id")))
				.canEmpty(true))
			.addToBuild(act);
			//客户来源
			new SimpleFieldsItem(ID_CliSource, R.string.clientmanage_client_from)
			.setValuesDataContextCreator(new TwoParamValuesDataContextCreator("cli_source_id", "cli_source_name"))
			.setFillInfoBuilder(new FillInfoBuilder()
				.launchProvider(new LaunchActivityInfoItemLaunchProvider(ClientManageMultiLevelActivity.class)
				.setBundle(ClientManageUtils.buildMultiLevelActivityParams(getClientUrlProvider().ClientManageFrom
						, "cli_source_id")))
			.canEmpty(true))
			.addToBuild(act);
			//合作阶段
			Bundle bundles = ClientManageUtils.buildMultiLevelActivityParams(getClientUrlProvider().ClientManageProgress
					, "cli_progress_id", true);
			new SimpleFieldsItem(ID_Progress, R.string.clientmanage_client_progress)
			.setValuesDataContextCreator(new IdAndNameListValuesDataContextCreator("cli_progress_list"))
			.setFillInfoBuilder(new FillInfoBuilder()
					.launchProvider(new LaunchActivityInfoItemLaunchProvider(ClientManageMultiLevelActivity.class)
					.setBundle(bundles))
					.canEmpty(true))
			.addToBuild(act);
		}
		// The company phone field uses the phone input type.
		new SimpleFieldsItem(ID_Telephone, R.string.clientmanage_company_phone).setSimpleValuesDataContextCreator()
				.setUseEdit(InputType.TYPE_CLASS_PHONE)
				.setCanEmpty(true)
				.addToBuild(act);
		new SimpleFieldsItem(ID_Fax, R.string.fax).setSimpleValuesDataContextCreator().setUseEdit()
		.setCanEmpty(true).addToBuild(act);
		new SimpleFieldsItem(ID_Web, R.string.clientmanage_client_website).setSimpleValuesDataContextCreator().setUseEdit()
		.setCanEmpty(true).addToBuild(act);
		
		// A move_client extra of false makes the follower read-only; when the extra is missing,
		// the follower stays editable.
		boolean moveClient = act.getIntent().getBooleanExtra("move_client", true);
		// Null means a new client with no draft. In that case the follower defaults to the local
		// user and that user's cached display name. The cast assumes that modify data and drafts
		// are ClientManage objects.
		ClientManage cm = (ClientManage) act.getModifyDataOrDraft();
		Bundle followBundle = new Bundle();
		followBundle.putString("add_no", act.getString(R.string.clientmanage_no_follow));
		// The staff picker is told through its HTTP map that it serves client editing, and it
		// receives the no-follower label under add_no. The chosen staff member is posted as uid.
		ActivityValueTransfer.addHttpMapValue(followBundle, "is_for_edit_client", "1");
		WUtils.buildChooseBundle(followBundle, true);
		new SimpleFieldsItem(ID_Follower, R.string.clientmanage_client_followup_man).setCanFill(moveClient)
		.setValuesDataContextCreator(new FollowerValuesDataContextCreator())
		.setFillInfoBuilder(new FillInfoBuilder()
		.defaultFindResult(cm == null ? 
				new DataContext(IMKernel.getLocalUser(), 
						VCardProvider.getInstance().getCacheName(IMKernel.getLocalUser())) : null)
		.launchProvider(new LaunchActivityInfoItemLaunchProvider(OrgActivity.class)
		.setBundle(followBundle))
		.httpProvider(new SimpleFillDataContextHttpValueProvider("uid")))
		.addToBuild(act);
	}
	
	/**
	 * Turns cli_follow_list into one DataContext. An empty or missing list gives id "" with the
	 * no-follower text. Otherwise the ids and names come from IdAndName.getIds and getNames over
	 * the whole list.
	 */
	private static class FollowerValuesDataContextCreator implements ValuesDataContextCreator{
		
		@Override
		public DataContext createDataContext(Propertys p) {
			ArrayList<IdAndName> cliFollow = p.getListValue("cli_follow_list", IdAndName.class);
			if(WUtils.isCollectionEmpty(cliFollow)){
				return new DataContext("", WUtils.getString(R.string.clientmanage_no_follow));
			}
			return new DataContext(IdAndName.getIds(cliFollow), IdAndName.getNames(cliFollow));
		}
	}

	/**
	 * Builds a read-only mirror of the form, with these differences: superior sits before code,
	 * there are no photos, classify, source and progress are always shown, and a creation-time row
	 * read from create_time comes last. Both dividers are non-sticky here.
	 */
	@Override
	public void onCreateDetailFieldsItem(DetailActivity act) {
		super.onCreateDetailFieldsItem(act);
		
		act.setUseCustomFields();
		//基本资料
		new DividerFieldsItem(ID_DividerBasic).setDetailSticky(false).setName(R.string.basic_info).addToBuild(act);
		
		new SimpleFieldsItem(ID_Name, R.string.clientmanage_client_name).setValuesDataContextCreator(new 
				SimpleValuesDataContextCreator("company")).addToBuild(act);
		new SimpleFieldsItem(ID_Simple, R.string.clientmanage_client_short_name).setSimpleValuesDataContextCreator().addToBuild(act);
		new SimpleFieldsItem(ID_Superior, R.string.clientmanage_superior)
		.setValuesDataContextCreator(new TwoParamValuesDataContextCreator("superior_id", "superior_name"))
		.addToBuild(act);
		new SimpleFieldsItem(ID_Code, R.string.clientmanage_code).setSimpleValuesDataContextCreator().addToBuild(act);
		new SimpleFieldsItem(ID_Contact, R.string.clientmanage_client_contact).setSimpleValuesDataContextCreator().addToBuild(act);
		
		new SimpleFieldsItem(ID_Location, R.string.location).setValuesDataContextCreator(new LocationValuesDataContextCreator())
		.addToBuild(act);
		
		new SubFieldsItem(ID_DividerContact, this).setName(R.string.clientmanage_contact_info).addToBuild(act);
		//客户信息
		new DividerFieldsItem(ID_DividerDetail).setDetailSticky(false).setName(R.string.detail_info).addToBuild(act);
		// Region and type set the combined displayer through an InfoItemBuilder, because these
		// items have no fill builder.
		new SimpleFieldsItem(ID_Area, R.string.clientmanage_client_regional)
		.setInfoItemBuilder(new InfoItemBuilder().infoItemDisplayer(new CombineDisplayer()))
		.setValuesDataContextCreator(new IdAndNameListValuesDataContextCreator("cli_area_list"))
		.addToBuild(act);
		
		new SimpleFieldsItem(ID_Type, R.string.clientmanage_type)
		.setInfoItemBuilder(new InfoItemBuilder().infoItemDisplayer(new CombineDisplayer()))
		.setValuesDataContextCreator(new IdAndNameListValuesDataContextCreator("cli_type_list"))
		.addToBuild(act);
		new SimpleFieldsItem(ID_Passage, R.string.clientmanage_client_road)
		.setValuesDataContextCreator(new IdAndNameListValuesDataContextCreator("cli_passage_list"))
		.addToBuild(act);
		new SimpleFieldsItem(ID_CliLevel, R.string.clientmanage_client_level)
		.setValuesDataContextCreator(new TwoParamValuesDataContextCreator("cli_level_id", "cli_level_name"))
		.addToBuild(act);
		//显示地区
		new SimpleFieldsItem(ID_DisplayArea, R.string.report_display_area).setSimpleValuesDataContextCreator().addToBuild(act);
		
		new SimpleFieldsItem(ID_CliClassify, R.string.clientmanage_client_type)
		.setValuesDataContextCreator(new TwoParamValuesDataContextCreator("cli_classify_id", "cli_classify_name"))
		.addToBuild(act);
		new SimpleFieldsItem(ID_CliSource, R.string.clientmanage_client_from)
		.setValuesDataContextCreator(new TwoParamValuesDataContextCreator("cli_source_id", "cli_source_name"))
		.addToBuild(act);
		new SimpleFieldsItem(ID_Progress, R.string.clientmanage_client_progress)
		.setValuesDataContextCreator(new IdAndNameListValuesDataContextCreator("cli_progress_list"))
		.addToBuild(act);
		//电话、传真、网站
		new SimpleFieldsItem(ID_Telephone, R.string.clientmanage_company_phone).setSimpleValuesDataContextCreator()
		.setInfoItemBuilder(new InfoItemBuilder().infoItemUpdater(new IconInfoItemUpdater(R.drawable.tab2_btn_call))
				.infoItemChildViewClickHandler(new PhoneInfoItemChildViewClickHandler()))
		.addToBuild(act);
		new SimpleFieldsItem(ID_Fax, R.string.fax).setSimpleValuesDataContextCreator().addToBuild(act);
		new SimpleFieldsItem(ID_Web, R.string.clientmanage_client_website).setSimpleValuesDataContextCreator()
		.addToBuild(act);
		//维护人
		new SimpleFieldsItem(ID_Follower, R.string.clientmanage_client_followup_man)
		.setValuesDataContextCreator(new FollowerValuesDataContextCreator())
		.addToBuild(act);
		//创建日期
		new SimpleFieldsItem("time", R.string.clientmanage_client_create_time)
		.setValuesDataContextCreator(new TimeValuesDataContextCreator("create_time"))
		.addToBuild(act);
	}

	/**
	 * Supplies the contact group rows on the fill screen by delegating to the static builder of
	 * AddClientAddressBooksActivity.
	 */
	@Override
	public void onBuildFillItems(FieldsBuilder builder) {
		AddClientAddressBooksActivity.buildFillItem(builder);
	}
	
	/**
	 * Detail counterpart of the contact group; the true flag is passed straight to
	 * ClientManageContactsDetailActivity.buildDetailItems.
	 */
	@Override
	public void onBuildDetailItems(FieldsBuilder builder) {
		ClientManageContactsDetailActivity.buildDetailItems(builder, true);
	}
	
	/**
	 * The address-book tab is titled with the formatted "kehu" variable and opens
	 * ClientAddressBooksActivity with this fun_id in its bundle.
	 */
	@Override
	public TabPlugin onCreateAddressBookTabPlugin(Activity activity) {
		return new TabPlugin(CustomTextManager.getInstance().formatVariable(getVariable()), 
				ClientAddressBooksActivity.class).setBundle(new BundleBuilder().putString("fun_id", getFunId()).build());
	}
	
	@Override
	public void onLocusActivityCreated(BaseActivity activity) {
		// Every locus screen receives a nearby-client plugin for this fun id with its tab button
		// enabled.
		activity.registerPlugin(new NearbyClientActivityPlugin(getFunId()).setAddTabBtn(true));
	}
	
	@Override
	public void onAddSetItem(ManageReportSetActivity activity) {
		// Adds the client analysis entry under id cli_analyzee, using this function's icon.
		activity.registerSetItem("cli_analyzee", FunUtils.getIcon(getFunId()), 
				activity.getString(R.string.clientmanage_analysis));
	}
	
	/**
	 * Matches the url by prefix in a fixed order. The order matters because several prefixes
	 * extend others: a cli_follow_list link also starts with the cli_follow prefix, and likewise
	 * cli_new_list with cli_new, cli_sale_list with cli_sale, and cli_nearby_button with
	 * cli_nearby. Each longer prefix is therefore tested first. A return of true marks the link as
	 * handled.
	 */
	@Override
	public boolean onOverrideUrlLoading(Activity activity, String url) {
		if(url.startsWith("xbwq://navigate.native.cli_analyzee")){
			launchActivity(activity, ClientManageAnalysisActivity.class, null);
			return true;
		}
		// Web chart pages for client analysis open in BusinessAnalysisSubActivity, titled by the
		// page's own title query parameter.
		if(url.contains("chart/analyzee/page?page=client")){
			launchActivity(activity, BusinessAnalysisSubActivity.class, WebViewActivity
					.buildLaunchBundle(url, WUtils.getUrlParam(url, "title"), false, false));
			return true;
		}
		
		// A cli_manage link is handled only when the current activity belongs to this fun.
		// Otherwise the if-else chain ends here and the method returns false.
		if(url.startsWith("xbwq://navigate.native.cli_manage")){
			if(getFunId().equals(WUtils.getFunId(activity))){//同一模块
				FunUtils.launchFunctionActivity(activity, getFunId());
				return true;
			}
		}
			
		//员工销售额
		else if(url.startsWith("xbwq://navigate.native.cli_people_sale")){
			// The list links share one pattern. If time_str is present, it prefixes the header as
			// "time_str: ", and the date range is added only when both time_start and time_end
			// exist. For example, time_str "Q1" with both bounds gives "Q1: " followed by the text
			// from getCommonAnalysisDate. Both bounds are parsed with Long.valueOf, so a
			// non-numeric value throws NumberFormatException.
			String timeStr = "";
			HashMap<String,String> map = ClientManageUtils.getMapFromUrlParams(url);
			// cli carries the client-type filter: its cli_type_url_param and cli_type_str
			// properties, plus its id and name, are forwarded to the builder.
			IdAndName cli = ClientManageUtils.getCliTypeFromMap(map);
			String time_str = map.get("time_str");
			String time_start = map.get("time_start");
			String time_end = map.get("time_end");
			
			if(!TextUtils.isEmpty(time_str)){
				timeStr = time_str + ": ";
			}
		
			// The staff sales rank opens with a sort-down icon and a sort label in the header.
			StaffSaleRankBuilder builder = new StaffSaleRankBuilder();
			builder.setUrl(getClientUrlProvider().ClientManageStaffSalesRank)
			.setTimeStart(time_start).setTimeEnd(time_end).setHeaderRightDrawable(String.valueOf(R.drawable.gen_btn_sorting_down))
			.setHeaderRight(WUtils.getString(R.string.clientmanage_staff_follow_rank_sort_2))
			.setClientTypeIdAndName(cli.mPropertys.getStringValue("cli_type_url_param"),
					cli.mPropertys.getStringValue("cli_type_str"), cli.getId(), cli.getName())
			.setTimeStr(map.get("time_str"));
			
			if(!TextUtils.isEmpty(time_start) && !TextUtils.isEmpty(time_end)){
				builder.setHeaderLeft(timeStr + ClientManageUtils.getCommonAnalysisDate(Long.valueOf(time_start),Long.valueOf(time_end)));
			}
			builder.buildTitle(map.get("time_str"));
			launchActivity(activity, ClientAnalyzeeListActivity.class, ClientAnalyzeeListActivity.buildLaunchBundle(builder));
			
				
			return true;
		}//客戶跟進
		else if(url.startsWith("xbwq://navigate.native.cli_follow_list")){
			String timeStr = "";
			HashMap<String,String> map = ClientManageUtils.getMapFromUrlParams(url);
			IdAndName cli = ClientManageUtils.getCliTypeFromMap(map);
			String time_str = map.get("time_str");
			String time_start = map.get("time_start");
			String time_end = map.get("time_end");
			
			if(!TextUtils.isEmpty(time_str)){
				timeStr = time_str + ": ";
			}
			
			FollowListBuilder builder = new FollowListBuilder();
			builder.setUrl(getClientUrlProvider().getList())
				.setTimeStart(time_start).setTimeEnd(time_end).setTimeStr(map.get("time_str"))
				.setUserIdAndName(map.get("uid"), map.get("uname"))
				.setClientTypeIdAndName(cli.mPropertys.getStringValue("cli_type_url_param")
						, cli.mPropertys.getStringValue("cli_type_str"), cli.getId(), cli.getName())
				.setHeaderRightColor(String.valueOf(R.color.orange))
				.setDistributionBtn();
			if(!TextUtils.isEmpty(time_start) && !TextUtils.isEmpty(time_end)){
				builder.setHeaderLeft(timeStr + ClientManageUtils.getCommonAnalysisDate(Long.valueOf(time_start),Long.valueOf(time_end)));
			}
			builder.buildTitle();
			
			launchActivity(activity, ClientAnalyzeeListActivity.class, ClientAnalyzeeListActivity.buildLaunchBundle(builder));
			return true;
		}//新增客戶
		else if(url.startsWith("xbwq://navigate.native.cli_new_list")){
			String timeStr = "";
			HashMap<String,String> map = ClientManageUtils.getMapFromUrlParams(url);
			IdAndName cli = ClientManageUtils.getCliTypeFromMap(map);
			String time_str = map.get("time_str");
			
			if(!TextUtils.isEmpty(time_str)){
				timeStr = time_str + ": ";
			}
			
			NewClientListBuilder builder = new NewClientListBuilder();
			builder.setUrl(getClientUrlProvider().ClientManageStaffDevelop)
				.setTimeStart(map.get("time_start")).setTimeEnd(map.get("time_end")).setTimeStr(map.get("time_str"))
				.setUserIdAndName(map.get("uid"), map.get("uname"))
				.setClientTypeIdAndName(cli.mPropertys.getStringValue("cli_type_url_param")
						, cli.mPropertys.getStringValue("cli_type_str"), cli.getId(), cli.getName())
				.setHeaderRightColor(String.valueOf(R.color.orange))
				.setDistributionBtn();
			if(!TextUtils.isEmpty(map.get("time_start")) && !TextUtils.isEmpty(map.get("time_end"))){
				builder.setHeaderLeft(timeStr + ClientManageUtils.getCommonAnalysisDate(Long.valueOf(map.get("time_start")),Long.valueOf(map.get("time_end"))));
			}
			builder.buildTitle();
			
			launchActivity(activity, ClientAnalyzeeListActivity.class, ClientAnalyzeeListActivity.buildLaunchBundle(builder));
			return true;
		}//未成交客户
		else if(url.startsWith("xbwq://navigate.native.cli_no_sale_list")){
			String timeStr = "";
			HashMap<String,String> map = ClientManageUtils.getMapFromUrlParams(url);
			
			// Only links with type "1" are handled, and the list then requests with type "2". Any
			// other or missing type returns false without launching anything.
			if(map.get("type") != null && map.get("type").equals("1")){
				IdAndName cli = ClientManageUtils.getCliTypeFromMap(map);
				String time_str = map.get("time_str");
				
				if(!TextUtils.isEmpty(time_str)){
					timeStr = time_str + ": ";
				}
				
				NoSaleListBuilder builder = new NoSaleListBuilder();
				builder.setUrl(getClientUrlProvider().ClientManageNoSales).addHttpValue("type", "2")
					.setTimeStart(map.get("time_start")).setTimeEnd(map.get("time_end")).setTimeStr(map.get("time_str"))
					.setClientTypeIdAndName(cli.mPropertys.getStringValue("cli_type_url_param")
							, cli.mPropertys.getStringValue("cli_type_str"), cli.getId(), cli.getName())
					.setHeaderRightColor(String.valueOf(R.color.orange))
					.setDistributionBtn();
				if(!TextUtils.isEmpty(map.get("time_start")) && !TextUtils.isEmpty(map.get("time_end"))){
					builder.setHeaderLeft(timeStr + ClientManageUtils.getCommonAnalysisDate(Long.valueOf(map.get("time_start")),Long.valueOf(map.get("time_end"))));
				}
				builder.buildTitle(map.get("type"));
				
				launchActivity(activity, ClientAnalyzeeListActivity.class, ClientAnalyzeeListActivity.buildLaunchBundle(builder));
				
				return true;
			}
			return false;
		}//成交客户
		else if(url.startsWith("xbwq://navigate.native.cli_sale_list")){
			String timeStr = "";
			HashMap<String,String> map = ClientManageUtils.getMapFromUrlParams(url);
			IdAndName cli = ClientManageUtils.getCliTypeFromMap(map);
			String time_str = map.get("time_str");
			
			if(!TextUtils.isEmpty(time_str)){
				timeStr = time_str + ": ";
			}
			
			SaleRankBuilder builder = new SaleRankBuilder();
			builder.setTimeStart(map.get("time_start")).setTimeEnd(map.get("time_end")).setTimeStr(map.get("time_str"))
			.setUrl(getClientUrlProvider().ClientManageClientSales).setHeaderRightColor(String.valueOf(R.color.orange))
			.setClientTypeIdAndName(cli.mPropertys.getStringValue("cli_type_url_param")
					, cli.mPropertys.getStringValue("cli_type_str"), cli.getId(), cli.getName())
			.setDistributionBtn();
			if(!TextUtils.isEmpty(map.get("time_start")) && !TextUtils.isEmpty(map.get("time_end"))){
				builder.setHeaderLeft(timeStr + ClientManageUtils.getCommonAnalysisDate(Long.valueOf(map.get("time_start"))
						,Long.valueOf(map.get("time_end"))));
			}
			builder.buildTitle(map.get("time_str"), map.get("uname"), cli.getName());
			launchActivity(activity, ClientAnalyzeeListActivity.class, ClientAnalyzeeListActivity.buildLaunchBundle(builder));
			
				
			return true;
		}//客戶跟進排行
		else if(url.startsWith("xbwq://navigate.native.cli_follow")){
			FollowRankBuilder builder = new FollowRankBuilder();
			builder.setUrl(getClientUrlProvider().ClientManageStaffFollowRank)
				.setTitle(WUtils.getString(R.string.clientmanage_staff_follow_rank_title))
				.setHeaderLeft(WUtils.getString(R.string.clientmanage_staff_follow_rank_sort))
				.setHeaderRightDrawable(String.valueOf(R.drawable.gen_btn_sorting_down));
			launchActivity(activity, ClientAnalyzeeListActivity.class, ClientAnalyzeeListActivity.buildLaunchBundle(builder));
			return true;
		}//员工开发客户排行
		else if(url.startsWith("xbwq://navigate.native.cli_new")){
			
			HashMap<String,String> map = ClientManageUtils.getMapFromUrlParams(url);
			
			// The title is time_str followed directly by the title parameter, with no separator,
			// and a missing title is appended as the text "null". For example, "Q1" and "Ranking"
			// give "Q1Ranking". Unlike the other branches, failures here are caught and printed,
			// and the link still counts as handled.
			String timeStr = map.get("time_str");
			if(TextUtils.isEmpty(timeStr)){
				timeStr = "";
			}
			
			try {
				NewClientRankBuilder builder = new NewClientRankBuilder();
				builder.setUrl(getClientUrlProvider().ClientManageStaffDevelopRank)
					.setTimeStart(map.get("time_start")).setTimeEnd(map.get("time_end")).setTimeStr(map.get("time_str"))
					.setTitle(timeStr + map.get("title"))
					.setHeaderLeft(WUtils.getString(R.string.clientmanage_staff_follow_rank_sort))
					.setHeaderRightDrawable(String.valueOf(R.drawable.gen_btn_sorting_down));
				launchActivity(activity, ClientAnalyzeeListActivity.class, ClientAnalyzeeListActivity.buildLaunchBundle(builder));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}//客戶銷售排行
		else if(url.startsWith("xbwq://navigate.native.cli_sale")){
			String timeStr = "";
			HashMap<String,String> map = ClientManageUtils.getMapFromUrlParams(url);
			IdAndName cli = ClientManageUtils.getCliTypeFromMap(map);
			String time_str = map.get("time_str");
			
			if(!TextUtils.isEmpty(time_str)){
				timeStr = time_str + ": ";
			}
			
			SaleRankBuilder builder = new SaleRankBuilder();
			builder.setUrl(getClientUrlProvider().ClientManageClientSales)
			.setTimeStart(map.get("time_start")).setTimeEnd(map.get("time_end")).setTimeStr(map.get("time_str"))
			.setHeaderRightColor(String.valueOf(R.color.orange))
			.setHeaderRightDrawable(String.valueOf(R.drawable.gen_btn_sorting_down))
			.setClientTypeIdAndName(cli.mPropertys.getStringValue("cli_type_url_param"),
									cli.mPropertys.getStringValue("cli_type_str"),
									cli.getId(), 
									cli.getName())
			.setDistributionBtn();
			if(!TextUtils.isEmpty(map.get("time_start")) && !TextUtils.isEmpty(map.get("time_end"))){
				builder.setHeaderLeft(timeStr + ClientManageUtils.getCommonAnalysisDate(Long.valueOf(map.get("time_start")),Long.valueOf(map.get("time_end"))));
			}
			builder.buildTitle(map.get("time_str"), map.get("uname"), cli.getName());
			launchActivity(activity, ClientAnalyzeeListActivity.class, ClientAnalyzeeListActivity.buildLaunchBundle(builder));
			
			return true;
		}
		//标注客户
		else if(url.startsWith("xbwq://navigate.native.cli_nearby_button")){
			// cli_nearby_button opens the analysis screen as a child page showing the url
			// parameter. It shows a tab button, an optional title, and template search when this
			// function has a template.
			HashMap<String,String> map = ClientManageUtils.getMapFromUrlParams(url);
			String title = map.get("title");
			String childUrl = map.get("url");
			Bundle bundle = new Bundle();
			bundle.putBoolean("extra_has_tab_btn",true);
			bundle.putBoolean("extra_is_child", true);
			bundle.putString("extra_child_url", childUrl);
			if(!TextUtils.isEmpty(title)){
				bundle.putString("title", title);
			}
			if(hasTemplate()){
				bundle.putBoolean("extra_has_template_search", true);
			}
			SystemUtils.launchActivity(activity, ClientManageAnalysisActivity.class, bundle);
			return true;
		}
		//标注客户
		else if(url.startsWith("xbwq://navigate.native.cli_nearby")){
			// The last two branches launch an activity and then reach the final return false.
			FunUtils.launchActivity(activity, getFunId(), ClientManageDistributionTabActivity.class, null);
		}//客戶詳情
		else if(url.startsWith("xbwq://navigate.native.cli_info")){
			// If cli_id is absent, a null id is passed to launchIDActivity.
			HashMap<String,String> map = ClientManageUtils.getMapFromUrlParams(url);
			String id = map.get("cli_id");
			SystemUtils.launchIDActivity(activity, ClientManageDetailActivity.class, id);
		}
		
		
		return false;
	}
	
	@Override
	public BaseCustomJSFunPlugin create(BaseActivity activity) {
		return new ClientManageBaseCustomJSFunPlugin();
	}
	
	/**
	 * Fun id used to watermark client photos on the fill form; subclasses may override it.
	 */
	protected String getClientPicsWaterFunId(){
		return "200";
	}
	
	/**
	 * Body type for verification messages. The constructor calls this, so an override runs before
	 * subclass fields are set, and returning empty text skips the message plugin.
	 */
	public String getVerifyMessageBodyType(){
		return "clientverifylink";
	}
	
	/**
	 * Card button provider registered for this fun id, and it adds exactly two buttons per call.
	 * The first button opens the function when there is no fill text; with fill text, it first
	 * asks the server for add permission. A distribution button always follows. getFunName returns
	 * null.
	 */
	private class FunIdPlugin implements FunctionCardProvider{
		
		@Override
		public String getFunName() {
			return null;
		}
		
		@Override
		public void onCreateFunctionCardButtonInfo(final String funId, final BaseActivity activity,
				List<FunctionCardButtonInfo> buttonInfos) {
			// getFillText(true) decides whether the card offers adding or only viewing.
			CharSequence fillText = ClientManageFunctionConfiguration.this.getFillText(true);
			if(TextUtils.isEmpty(fillText)){
				buttonInfos.add(new FunctionCardButtonInfo(activity.getString(R.string.look)
						+ CustomTextManager.getInstance().formatVariable(getVariable())
						, new OnClickListener() {
							@Override
							public void onClick(View v) {
								FunUtils.launchFunctionActivity(activity, getFunId());
							}
						}));
			}else{
				buttonInfos.add(new FunctionCardButtonInfo(fillText, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The runner is registered on every click, before the auth request is
						// pushed with no arguments.
						String eventCode = getClientUrlProvider().ClientManageAuth;
						AndroidEventManager.getInstance().registerEventRunner(eventCode, new SimpleRunner(eventCode));
						activity.pushEvent(eventCode, new Object[0])
						.addEventListener(new OnEventListener() {
							@Override
							public void onEventRunEnd(Event event) {
								// A failed request does nothing. A null response, or one without
								// "auth", throws inside the try and is only printed.
								if(event.isSuccess()){
									JSONObject jo = event.findReturnParam(JSONObject.class);
									Auth auth = new Auth();
									try {
										JsonParseUtils.parseAll(jo.getJSONObject("auth"), auth);
										
										// The add flag of the parsed Auth chooses between opening
										// the fill screen, with auth passed in its bundle, and a
										// toast naming the formatted variable.
										if(auth.add){
											FunUtils.launchFillActivity(activity, funId, 
													ClientManageFillActivity.buildLaunchBundle(auth));
										}else{
											ToastManager.getInstance(activity).show(WUtils
												.getString(R.string.clientmanage_can_not_add_card, 
													CustomTextManager.getInstance().formatVariable(getVariable())));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
					}
				}));
			}
			
			// The distribution button's label is the formatted variable followed by the
			// distribution text, and it opens the distribution tab with no extras.
			buttonInfos.add(new FunctionCardButtonInfo(CustomTextManager.getInstance().formatVariable(getVariable())
					+ activity.getString(R.string.distribution)
					, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					launchActivity(activity, ClientManageDistributionTabActivity.class, null);
				}
			}));
		}
	}
}
