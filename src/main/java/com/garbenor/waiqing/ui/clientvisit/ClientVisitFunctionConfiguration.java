/*
 * Configures the client-visit function: its filters, web-link routing, drafts, notifications, plan
 * alarms, function cards and client sort options. The constructor registers this object and its
 * inner FunIdPlugin as plugins, and posts the alarm-handler registration to the main thread.
 * onLoad subscribes to the visit-add event and registers the add and comment IM notice handlers.
 * Clock and delete notices then add or remove plan alarms. A fired alarm opens the fill screen
 * through a notification or a dialog, and a successful visit add clears the alarms for that plan
 * client. The notice-type fields are shared state that setIMNoticeType replaces. Because onLoad
 * reads the add and comment types, that setter has to run before loading for those types to take
 * effect.
 */
package com.garbenor.waiqing.ui.clientvisit;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.jsbridge.CustomJSFunPluginCreatorPlugin;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Creator;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMConfigManager;
import com.garbenor.im.IMKernel;
import com.garbenor.im.IMNotice;
import com.garbenor.im.IMNoticePlugin;
import com.garbenor.im.extention.push.IMNoticePushPlugin;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.AlarmItemManger;
import com.garbenor.waiqing.Constant;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.NewNoticeNotificationManager;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.SerializableLatLng;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.WQSharedPreferenceDefine;
import com.garbenor.waiqing.activity.DialogActivity;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.main.FunctionCardButtonInfo;
import com.garbenor.waiqing.activity.main.FunctionCardProvider;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.AddFunctionSubUnreadIMNoticeProvider;
import com.garbenor.waiqing.function.AddFunctionUnreadIMNoticeProvider;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.Auth;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.settings.FunctionMessageNotifyUIPlugin;
import com.garbenor.waiqing.settings.SettingNewMessageNotifyActivity;
import com.garbenor.waiqing.ui.clientvisit.SearchPeopleAndClientActivity;
import com.garbenor.waiqing.ui.a.customfields.CustomFieldsFilterItemCreator;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomTextManager;
import com.garbenor.waiqing.ui.a.draft.DraftHandler;
import com.garbenor.waiqing.ui.a.draft.DraftManager;
import com.garbenor.waiqing.ui.a.filteritem.CustomFieldsFilterItemDataLoader;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing.ui.a.filteritem.FindStyleVersion2;
import com.garbenor.waiqing.ui.a.filteritem.InputFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.LookRangeFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.MultiItemFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SearchFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleLookRangeFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleLookTypeGenerator;
import com.garbenor.waiqing.ui.a.filteritem.StaffFilterItem;
import com.garbenor.waiqing.ui.a.plan.PlanDataContext;
import com.garbenor.waiqing.ui.a.plan.PlanDraftHandler;
import com.garbenor.waiqing.ui.a.plan.PlanFillActivityPlugin;
import com.garbenor.waiqing.ui.a.plan.PlanFillLaunchPlugin;
import com.garbenor.waiqing.ui.a.plan.PlanListItemActivityPlugin;
import com.garbenor.waiqing.ui.a.plan.PlanUtils;
import com.garbenor.waiqing.ui.a.plan.client.PlanClientSortProvider;
import com.garbenor.waiqing.ui.a.web.WebUrlOverridePlugin;
import com.garbenor.waiqing.ui.a.web.WebViewActivity;
import com.garbenor.waiqing.ui.analyze.BusinessAnalysisSubActivity;
import com.garbenor.waiqing.ui.clientmanage.ClientManageMultiLevelActivity;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.clientmanage.CompanyChooseTabActivity;
import com.garbenor.waiqing.ui.clientmanage.analysis.ClientAnalyzeeListActivity;
import com.garbenor.waiqing.ui.clientmanage.analysis.NoSaleListBuilder;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientNeedable;
import com.garbenor.waiqing.ui.clientmanage.plugin.ClientWorkCoverListConfigurationCreator;
import com.garbenor.waiqing.ui.clientmanage.plugin.SimpleClientWorkExecutePlugin;
import com.garbenor.waiqing.ui.clientmanage.plugin.SimpleClientWorkListFilterItemPlugin;
import com.garbenor.waiqing.ui.clientvisit.filteritem.TimeFilterItem;
import com.garbenor.waiqing.ui.clientvisit.plugin.ClientVisitBaseCustomJSFunPlugin;
import com.garbenor.waiqing.ui.clientvisit2.ClientManageFunIdPlugin;
import com.garbenor.waiqing.ui.clientvisit2.ClientVisitTimesActivity;
import com.garbenor.waiqing.ui.clientvisit2.ClientVisitUserViewPagerTabActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.locus.BusinessDataGroup;
import com.garbenor.waiqing.ui.locus.BusinessInfo;
import com.garbenor.waiqing.ui.locus.LocusBusinessLaunchPlugin;
import com.garbenor.waiqing.ui.locus.LocusBusinessNamePlugin;
import com.garbenor.waiqing.ui.locus.LocusBusinessUIPlugin;
import com.garbenor.waiqing.ui.managereport.ManageReportRefreshPlugin;
import com.garbenor.waiqing.ui.managereport.ManageReportSetActivity;
import com.garbenor.waiqing.ui.managereport.ManageReportSetPlugin;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.TimeUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance serves as the plugin for every interface listed here. The constructor passes it to
 * manageAppPlugin and to setInterface, so its callbacks are found through the configuration rather
 * than through separate objects.
 */
public class ClientVisitFunctionConfiguration extends FunctionConfiguration
		implements AlarmItemManger.AlarmReceiverIntentHandler,ClientNeedable,
		IMNoticePlugin,IMNoticePushPlugin,WebUrlOverridePlugin,
		EventManager.OnEventListener, DraftManager.DraftLoadListPlugin,FunctionMessageNotifyUIPlugin,ManageReportSetPlugin,ManageReportRefreshPlugin,PlanClientSortProvider,CustomJSFunPluginCreatorPlugin{

	/**
	 * The id is generated once per instance. Every background alarm notification posts under it,
	 * so a new one replaces any earlier one still shown in the tray.
	 */
	private int Notice_ID = Constant.generateNotificationID();
	
	/**
	 * Each notice type can be replaced through setIMNoticeType. onHandleIMNotice reads the clock
	 * and delete types on every notice, so a change to those two takes effect at once.
	 */
	private String Notice_VisitPlanDelete = "visit_plan_unclock";
	private String Notice_VisitPlanClock = "visit_plan_clock";
	private String Notice_VisitComment = "visit_comm";
	
	private String Notice_VisitAdd = "visit_add";
	/**
	 * The same key is used for the sub-unread push provider in onLoad and for the settings item in
	 * buildNotifyUIBuilder, which keeps the setting tied to the push it controls.
	 */
	private String PushKey_VisitAdd = "push_add_visit";
	
	public ClientVisitFunctionConfiguration(String funId) {
		super(funId, ClientVisitTabActivity.class);
		// its form, detail and list screens (ClientVisitFillActivity...), which a plan's visit and a
		// client's visit records open
		setReflectPrefix(ClientVisit.class.getName());
		// The unread-change handler is keyed by funId, so each configured visit function gets its
		// own notify-text provider.
		NewNoticeNotificationManager.getInstance().registerSubUnreadChangeHandler(funId, new NewNoticeNotificationManager.FunNameNotifyTextProvider(funId));
		setHasAnalysis(true);
		manageAppPlugin(this);
		setUseCustomFields(true);
		setShortNameId(R.string.visit);
		
		// Marks plans of this function as carrying a remark. The remark travels through addAlarm
		// into the alarm item and from there into the fill bundle.
		setValue("has_plan_remark", true);
		
		// Every call builds a fresh FindStyleVersion2, so no find-style state is shared between
		// screens.
		setFindStyleCreator(new Creator<FindStyle, Void>() {
			
			@Override
			public FindStyle createObject(Void data) {
				return new FindStyleVersion2();
			}
		});
		// Locus, plan-fill and function-card behaviour for this funId comes from the inner
		// FunIdPlugin, which can reach this configuration's getFunId and launchActivity.
		FunctionManager.registerFunIdPlugin(funId, new FunIdPlugin());
		getInterfaceHelper().setInterface(PlanClientSortProvider.class, this);
		// The provider must be a ClientVisitURL, because getVisitUrlProvider casts back to that
		// type and the filter builders read ClientVisitGetType, ClientVisitGetArea and
		// ClientVisitGetLevel from it.
		setUrlProvider(new ClientVisitURL(){});
		
		// The registration runs later on the main looper, after the constructor has returned. The
		// alarm table name is derived from funId, so each visit function receives alarms only from
		// its own table.
		XApplication.getMainThreadHandler().post(new Runnable() {
			
			@Override
			public void run() {
				AlarmItemManger.getInstance().registerAlarmReceiverIntentHandler(
						ClientVisitUtils.getAlarmItemTableName(getFunId()) ,ClientVisitFunctionConfiguration.this);
			}
		});
	}
	
	/**
	 * This cast holds only while the provider set in the constructor is still in place. Replacing
	 * it with a non-ClientVisitURL provider would make this throw ClassCastException.
	 */
	private ClientVisitURL getVisitUrlProvider(){
		return (ClientVisitURL)getUrlProvider();
	}
	
	/**
	 * All three plugins are attached under getClientFunId(), not this function's id. The execute
	 * plugin, which skips verification, is added only when this function is bought. The status
	 * filter and funId plugins are added in every case.
	 */
	protected void onInitClientFunIdPlugin() {
		final String funId = getFunId();
		if(FunctionManager.getInstance().isBuy(funId)){
			manageFunIdPlugin(getClientFunId(), new SimpleClientWorkExecutePlugin(funId){
				@Override
				public boolean ignoreVerify() {
					return true;
				}
			});
		}
		manageFunIdPlugin(getClientFunId(), new SimpleClientWorkListFilterItemPlugin("visit_status", funId));
		manageFunIdPlugin(getClientFunId(), new ClientManageFunIdPlugin(funId));
	}
	
	@Override
	protected void onLoad() {
		super.onLoad();
		// This listener lets onEventRunEnd clear pending plan alarms once a visit is saved. The
		// handlers below use the current notice-type fields, so setIMNoticeType must be called
		// before onLoad to change them.
		AndroidEventManager.getInstance().addEventListener(
				ClientVisitUtils.getUrlProvider(getFunId()).ClientVisitAdd, this);
		FunctionManager.getInstance().registerFunIMNoticeHandler(Notice_VisitComment, new AddFunctionUnreadIMNoticeProvider(getFunId()));
		FunctionManager.getInstance().registerFunIMNoticeHandler(Notice_VisitAdd, new AddFunctionSubUnreadIMNoticeProvider(getFunId(), PushKey_VisitAdd));
		onInitClientFunIdPlugin();
	}
	
	@Override
	public void onUnLoad() {
		super.onUnLoad();
		// Removes the same event-code listener that onLoad added, so a reloaded configuration does
		// not receive each visit-add result twice.
		AndroidEventManager.getInstance().removeEventListener(
				ClientVisitUtils.getUrlProvider(getFunId()).ClientVisitAdd, this);
	}
	
	/**
	 * Returns this so it can be chained after construction. The add and comment types are
	 * registered only in onLoad, so setting them later leaves the old handlers in place.
	 */
	public ClientVisitFunctionConfiguration setIMNoticeType(String addNotice,String addPushKey,String commentNotice,
			String clockNotice,String deleteNotice){
		Notice_VisitAdd = addNotice;
		Notice_VisitComment = commentNotice;
		Notice_VisitPlanClock = clockNotice;
		Notice_VisitPlanDelete = deleteNotice;
		
		PushKey_VisitAdd = addPushKey;
		return this;
	}
	
	@Override
	public void buildNotifyUIBuilder(SettingNewMessageNotifyActivity.NotifyUIBuilder builder) {
		// Adds one notify toggle keyed by the push key, with a label formatted from the function
		// name. Sort key 0 sets its position among the other notify items.
		builder.addInfoItem(PushKey_VisitAdd, 
				WUtils.getString(R.string.notify_push_add, FunUtils.getFunName(getFunId()))).setSortKey(0);
	}
	
	@Override
	public void setCustomFieldsFilterItemCreator(
			CustomFieldsFilterItemCreator creator) {
		super.setCustomFieldsFilterItemCreator(creator);
	}
	
	@Override
	public void onCreateFilterItems(BaseActivity activity, List<FilterItem> items) {
		// Items are appended after the superclass's items in one of three layouts: visitor view
		// (from_user), record view (from_record), or the general list. When
		// ClientVisitUtils.isShowNewAdd is true and neither extra is set, only the superclass
		// items remain.
		super.onCreateFilterItems(activity, items);
		DataContext dataContext = null;
		
		// A launch that carries time_start in its httpValues pre-selects the time filter. time_end
		// must then be present too, since both are parsed with Long.parseLong. For example,
		// time_start "100" and time_end "200" give a range of 100 to 200, shown as the two
		// formatted values joined by a space.
		if(activity.getIntent() != null && activity.getIntent().getExtras() != null){
			HashMap<String, String> httpValues = (HashMap<String, String>) 
					activity.getIntent().getExtras().getSerializable("httpValues");
			if(httpValues !=null && httpValues.containsKey("time_start")){
				SimpleDateFormat sdf = new SimpleDateFormat(WUtils.getString(R.string.locus_realtimereview_yearmonthdayx));
				long timeStart = Long.parseLong(httpValues.get("time_start"));
				long timeEnd = Long.parseLong(httpValues.get("time_end"));
				String showText = DateFormatUtils.format(timeStart, sdf) + " "
							  	  +DateFormatUtils.format(timeEnd, sdf);
				dataContext = new DataContext("time", showText);
				dataContext.setStartAndEndTime(timeStart, timeEnd);
			}
		}
		
		// The time filter is built once and added by whichever branch runs. Its default context
		// stays null unless the httpValues range above was found.
		SimpleFilterItem typeFilterItem = new TimeFilterItem("time", activity.getString(R.string.time))
									    .setTimeQuickOptionDataContextCreator()
									    .addQuickOptionToday()
									    .addQuickOptionYesterday()
									    .addQuickOptionCurWeek()
									    .addQuickOptionCurMonth()
									    .addQuickOptionCurQuarter()
									    .setDefaultDataContext(dataContext)
									    .setSelectItemName(WUtils.getString(R.string.custom));
		
		if(activity.getIntent().getBooleanExtra("from_user", false)){// 拜访员
			// The client-template filter comes from the client function associated with this
			// funId, passing this funId so the template matches the visit function.
			items.add(
					FunctionManager.getFunctionConfiguration(ClientManageUtils.getAssociatedClientFunId(getFunId()))
						.createTempleteFitlerItem(getFunId()));
			
			SimpleFilterItem customerSimpleFilterItem = new SimpleFilterItem("cli_id", activity.getString(R.string.customer))
			                                .setLaunchClass(CompanyChooseTabActivity.class)
			                                .setFilterItemDataLoader(new CustomFieldsFilterItemDataLoader(activity));

			items.add(customerSimpleFilterItem);
			
			items.add(typeFilterItem);
			
			items.add(new MultiItemFilterItem("is_star",R.string.clientvisit_importance)
			.addInfoItem("1", R.string.importance));
		}else if(activity.getIntent().getBooleanExtra("from_record", false)){
			// The record view adds the look range. It sends the "uid" key with "-1" for all, an
			// empty value for me, and "0" for subordinates.
			items.add(typeFilterItem);
			
			items.add(new MultiItemFilterItem("is_star",R.string.clientvisit_importance)
			.addInfoItem("1", R.string.importance));
			items.add(new LookRangeFilterItem().setLookTypeGenerator(
					new SimpleLookTypeGenerator()
						.setAllHttpValue("-1")
						.setMeHttpValue("")
						.setSubHttpValue("0")
					).setLookRangeHttpKey("uid"));
		
		}else if(!ClientVisitUtils.isShowNewAdd(activity)){
			// The search item opens SearchPeopleAndClientActivity instead of filtering in place.
			// It is set to type 1 and placed first in the list.
			SearchFilterItem searchFilterItem = new SearchFilterItem(activity.getString(R.string.visit_plan_search_hint),SearchPeopleAndClientActivity.class);
			searchFilterItem.setType(1);
			items.add(searchFilterItem);
			
			items.add(
					FunctionManager.getFunctionConfiguration(ClientManageUtils.getAssociatedClientFunId(getFunId()))
					.createTempleteFitlerItem(getFunId()));// 客户类型
			
			SimpleFilterItem customerSimpleFilterItem = new SimpleFilterItem("cli_id", activity.getString(R.string.customer))
			                                .setLaunchClass(CompanyChooseTabActivity.class)
			                                .setFilterItemDataLoader(new CustomFieldsFilterItemDataLoader(activity));
			items.add(customerSimpleFilterItem);
			
			// The staff filter takes its default from the current look type and loads its options
			// from the custom field "uid".
			items.add( new StaffFilterItem()
							.setUseDefaultValueByLookType()
							.setName(R.string.visit_man)
							.setFilterItemDataLoader(new CustomFieldsFilterItemDataLoader(activity).setFieldsId("uid")));
			
			items.add(typeFilterItem);
			
			// Each of these three multi-level filters gets its options from the visit URL
			// provider. Only the client-level filter passes isSelectNone, which adds a "0" option
			// for no choice.
			buildSimpleFilterItem(activity, items, "cli_type", 
					R.string.clientmanage_type,  getVisitUrlProvider().ClientVisitGetType, "type_id", false, "type");
			
			buildSimpleFilterItem(activity, items, "area_id", 
					R.string.clientmanage_client_regional,  getVisitUrlProvider().ClientVisitGetArea, "area_id", false, "area_id");
			
			buildSimpleFilterItem(activity, items, "cli_level_id", 
					R.string.clientmanage_client_level,  getVisitUrlProvider().ClientVisitGetLevel, "cli_level_id", true, "cli_level_id");
			
			items.add(new InputFilterItem("visit_content",activity.getString(R.string.clientvisit_summary)));
			
			items.add(new MultiItemFilterItem("is_star",R.string.clientvisit_importance)
				.addInfoItem("1", R.string.importance));
			
			// The simple look range is given a null http key, unlike the record view, which sends
			// the range under "uid".
			items.add(new SimpleLookRangeFilterItem().setLookRangeHttpKey(null));
		}
	
	}
	
	@Override
	public void onAddSetItem(ManageReportSetActivity activity) {
		int icon = FunUtils.getIcon(getFunId());
		// Both report settings share this function's icon and are told apart by their keys,
		// "visit" and "visit_plan".
		activity.registerSetItem(
				"visit", icon, activity.getString(R.string.clientvisit_manage_report));
		activity.registerSetItem(
				"visit_plan", icon, 
				activity.getString(R.string.manage_report_form, activity.getString(R.string.visit_plan)));
	}

	@Override
	public String getRefreshManageReportEventCode() {
		// The manage-report screen refreshes on the ClientVisitSetUser code of this funId's URL
		// provider.
		return ClientVisitUtils.getUrlProvider(getFunId()).ClientVisitSetUser;
	}

	@Override
	public Class<?> getDetailTabActivityClass() {
		return ClientVisitUserViewPagerTabActivity.class;
	}

	@Override
	public void onHandleAlarmReceiverIntent(Context context, Intent intent,
			long time,String action) {
		
		// A positive visit_time extra wins over the alarm's own time, and any other value falls
		// back to time. The millisecond value is divided by 1000 before being formatted as hours
		// and minutes.
		long visitTime = SystemUtils.safeParseLong(intent.getStringExtra("visit_time"));
		final long unlockTime = visitTime > 0?visitTime:time;
		String sfDate =	DateFormatUtils.format(unlockTime /1000, DateFormatUtils.getHm());
		
		final String content = WUtils.getString(R.string.visit_Plan_alarm_title, sfDate);
		String cliName = intent.getStringExtra("name");
		String cliId = intent.getStringExtra("cli_id");
		String planCliId = intent.getStringExtra("plan_cli_id");
		// The fill bundle is rebuilt from the extras that addAlarm stored through PlanDataContext
		// (client id, name, plan-client id, remark), and fun_id is then added so the fill screen
		// knows its function.
		final Bundle b = PlanUtils.buildLaunchPlanWorkFillBundle(getFunId(),
				new PlanDataContext(cliId, cliName, planCliId).setRemark(intent.getStringExtra("remark")));
		onInitLaunchBundle(b);
		b.putString("fun_id", getFunId());

		// When the app is in the background, the alarm appears as a tray notification. When it is
		// in the foreground, a dialog opens whose positive button starts the same fill screen.
		if(IMKernel.isInBackground(context)){
			Intent newInt = new Intent(context,ClientVisitFillActivity.class);
			newInt.putExtras(b);
			// Request code 0 with FLAG_UPDATE_CURRENT means every alarm reuses one PendingIntent,
			// so the latest alarm's extras replace earlier ones. Newer Android versions require
			// FLAG_IMMUTABLE, or the mutable flag, to be set.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, newInt, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Notification notification = SystemUtils.getNotification( cliName, 
					R.drawable.ic_launcher, content, content, contentIntent);
			// Auto-cancel removes the notification once the user taps it.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			IMConfigManager.initNotificationSoundAndVibrate(notification);
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(Notice_ID, notification);
		}else{
			Bundle dialogbundle = DialogActivity.buildLaunchBundle(null, 
					content + " "+cliName, context.getString(R.string.visit), context.getString(R.string.experience_tip_ok));
			// The fill bundle is nested under "fill". DialogActivityPlugin, attached by class
			// name, reads it back from the dialog's intent when the positive button is pressed.
			dialogbundle.putBundle("fill", b);
			ActivityValueTransfer.addPluginClassName(dialogbundle, DialogActivityPlugin.class);
			Intent intent2 = SystemUtils.createSingleTaskIntent(context, DialogActivity.class);
			intent2.putExtras(dialogbundle);
			context.startActivity(intent2);
		}
	}

	@Override
	public Collection<? extends BaseItem> onLoadDrafts(final PullToRefreshActivity activity) {
		// Drafts are read only when the list belongs to this funId. Other functions get null, so
		// their draft lists are left to other plugins.
		String funId = WUtils.getFunId(activity);
		if(getFunId().equals(funId)){
			// Posted rather than called directly, so the list-item plugin is registered on the
			// main thread after this load call has returned.
			XApplication.getMainThreadHandler().post(new Runnable() {
				
				@Override
				public void run() {
					activity.registerPlugin(new PlanListItemActivityPlugin());
				}
			});
			// The table name matches the one createDraftHandler uses, and each draft is read back
			// as a ClientVisit.
			return new PlanDraftHandler(PlanDraftHandler.getSimpleTableName(funId),null).readDrafts(ClientVisit.class);
		}
		return null;
	}
	
	/**
	 * A visit's draft (an unplanned one under its own id) is kept where onLoadDrafts reads them.
	 */
	@Override
	public DraftHandler createDraftHandler() {
		return new PlanDraftHandler(PlanDraftHandler.getSimpleTableName(getFunId()),null);
	}
	
	@Override
	public void onHandlePushIMNotice(IMNotice notice) {
		// Push notices go through the same path as IM notices, so a clock or delete arriving
		// either way has the same effect on alarms.
		onHandleIMNotice(notice);
	}
	
	@Override
	public void onHandleIMNotice(IMNotice notice) {
		// Only the clock and delete types are handled here. Add and comment notices reach the
		// unread providers that onLoad registered with FunctionManager.
		if(notice.isType(Notice_VisitPlanClock)){
			addAlarm(notice);
		}else if(notice.isType(Notice_VisitPlanDelete)){
			removeAlarm(notice);
		}
	}
	
	/**
	 * plan_id, plan_cli_id, cli_id, cli_name and time are all required. A missing key makes
	 * getString or getLong throw, which the catch logs, and then no alarm is added. An empty id
	 * also skips the alarm. The remark is optional through optString. time arrives in seconds and
	 * is stored in milliseconds, so 60 becomes 60000.
	 */
	public void addAlarm(IMNotice notice){
		try{
			JSONObject jsonObject = new JSONObject(notice.mContent);
			String planId = jsonObject.getString("plan_id");
			if(!TextUtils.isEmpty(planId)){
				String planCliId = jsonObject.getString("plan_cli_id");
				if(!TextUtils.isEmpty(planCliId)){
					String cliId = jsonObject.getString("cli_id");
					if(!TextUtils.isEmpty(cliId)){
						long time = jsonObject.getLong("time");
						AlarmItemManger.getInstance().addAlarm(
								ClientVisitUtils.getAlarmItemTableName(getFunId()), 
								ClientVisitUtils.buildAlarmItem(
										ClientVisitUtils.getAlarmItemId(planId, planCliId), 
										time * 1000,
										new PlanDataContext(cliId, 
												jsonObject.getString("cli_name"),
												planCliId)
														.setRemark(jsonObject.optString("remark"))
										), 
								null
								);
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		// Only a successful ClientVisitAdd clears alarms, and only when its request params carry a
		// non-empty plan_cli_id.
		if(event.isEventCode(ClientVisitUtils.getUrlProvider(getFunId()).ClientVisitAdd)){
			if(event.isSuccess()){
				HashMap<String, String> params = event.findParam(HashMap.class);
				String planCliId = params.get("plan_cli_id");
				if(!TextUtils.isEmpty(planCliId)){
					// The pattern is "%" followed by the plan-client id, which leaves the part of
					// the alarm id before it open. Alarms for that plan client are removed without
					// knowing their plan id.
					AlarmItemManger.getInstance().removeAlarmLike(
							ClientVisitUtils.getAlarmItemTableName(getFunId()), "%"+planCliId);
				}
			}
		}
	}

	/**
	 * Unlike addAlarm, this uses safeGetString, so a missing key counts as empty instead of
	 * throwing. Without a plan_cli_id, every alarm whose id starts with the plan id is removed.
	 * With one, only the single alarm built from both ids is removed.
	 */
	public void removeAlarm(IMNotice notice){
		try{
			JSONObject jsonObject = new JSONObject(notice.mContent);
			String planId = WUtils.safeGetString(jsonObject, "plan_id");
			if(!TextUtils.isEmpty(planId)){
				String planCliId = WUtils.safeGetString(jsonObject, "plan_cli_id");
				if(TextUtils.isEmpty(planCliId)){
					AlarmItemManger.getInstance().removeAllAlarmIdStartWith(
							ClientVisitUtils.getAlarmItemTableName(getFunId()) ,planId);
				}else{
					AlarmItemManger.getInstance().removeAlarm(
							ClientVisitUtils.getAlarmItemTableName(getFunId()), 
							ClientVisitUtils.getAlarmItemId(planId, planCliId), null);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onOverrideUrlLoading(Activity activity,String url) {
		// Returning true consumes the link. A false result at the end leaves an unmatched link to
		// other handlers or the web view.
		if(url.startsWith("xbwq://navigate.native.visit_list")){
			Bundle b = new Bundle();
			// Page 1 is passed so the tab activity opens on its second page, given that page
			// indexes start at 0.
			b.putInt("page", 1);
			FunUtils.launchActivity(activity, getFunId(),ClientVisitTabActivity.class, b);
			return true;
		}
		
		if(url.contains("chart/analyzee/visit")){
			launchActivity(activity, BusinessAnalysisSubActivity.class,
					WebViewActivity.buildLaunchBundle(
							url, WUtils.getUrlParam(url, "title"), false,false));
			return true;
		}
		
		// The params query value is JSON whose fields become the http map of
		// ClientVisitTimesActivity. The link is consumed even when parsing fails and nothing is
		// launched.
		if(url.startsWith("xbwq://navigate.native.visit_time_list")){
			String json = WUtils.getUrlParam(url, "params");
			try {
				JSONObject jo = new JSONObject(json);
				HashMap<String, String> map = new HashMap<String, String>();
				WUtils.safePutJsonObjectToMap(map, jo);
				Bundle b = new Bundle();
				ActivityValueTransfer.addAllHttpMapValue(b, map);
				launchActivity(activity, ClientVisitTimesActivity.class, b);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return true;
		}
		if(url.startsWith("xbwq://navigate.native.client_visit_record_list")){
			String json = WUtils.getUrlParam(url, "params");
			try {
				JSONObject jo = new JSONObject(json);
				ClientVisitUtils.launchClientVisitRecordActivity(activity, getFunId(), jo.getString("cli_id"), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		//公司拜访记录
		if(url.startsWith("xbwq://navigate.native.company_visit_record_list")){
			ClientVisitUtils.launchClientVisitRecordActivity(activity, getFunId(), WUtils.getUrlParam(url, "cli_id"),
					WUtils.getUrlParam(url, "cli_name"));
			return true;
		}
		if(url.startsWith("xbwq://navigate.native.user_visit_plan_list")){
			String json = WUtils.getUrlParam(url, "params");
			try {
				JSONObject jo = new JSONObject(json);
				Bundle b = new Bundle();
				b.putString("uid", jo.getString("uid"));
				b.putString("uname", jo.getString("name"));
				// time_start arrives in seconds and is passed on as milliseconds under "time".
				b.putLong("time", jo.getLong("time_start") * 1000);
				launchActivity(activity, ClientVisitTabActivity.class, b);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		// Because this prefix ends with a slash, a link missing it after user_visit_record_list is
		// not matched.
		if(url.startsWith("xbwq://navigate.native.user_visit_record_list/")){
			String json = WUtils.getUrlParam(url, "params");
			try {
				JSONObject jo = new JSONObject(json);
				Bundle bundle_action = new Bundle();
				bundle_action.putString("uid", jo.getString("uid"));
				bundle_action.putString("uname", jo.getString("uname"));
				launchActivity(activity, ClientVisitActivity.class, bundle_action);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		if(url.startsWith("xbwq://navigate.native.visit_plan_list")){
			FunUtils.launchFunctionActivity(activity, getFunId());
			return true;
		}
		
		// This settings link is consumed only when its fun_id equals this funId. Any other fun_id,
		// or a parse failure, falls through to return false so another function can claim it.
		if(url.startsWith("xbwq://navigate.native.user_stats_setting")){
			String json = WUtils.getUrlParam(url, "params");
			try {
				JSONObject jo = new JSONObject(json);
				String fun_id = jo.getString("fun_id");
				if(getFunId().equals(fun_id)){
					launchActivity(activity, ClientVisitSetupActivity.class, null);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(url.startsWith("xbwq://navigate.native.cli_visit_cover")){
			// The cover-list helper decides whether the link is consumed, and its result is
			// returned unchanged.
			return ClientWorkCoverListConfigurationCreator.handleWebUrlOverride(activity,
					getFunId(),url,ClientVisitCoverListConfigurationCreator.class);
		}else if(url.startsWith("xbwq://navigate.native.cli_no_sale_list")){
			HashMap<String, String> map = ClientManageUtils.getMapFromUrlParams(url);
			// Only type "2" is acted on, and its link is consumed after the launch. Other types
			// reach return false.
			if(map.get("type") != null && map.get("type").equals("2")){
				IdAndName iai = ClientManageUtils.getCliTypeFromMap(map);
				String time_str = map.get("time_str");
				// The label prefix is added only when time_str is present. For example, "Week"
				// becomes "Week: " ahead of the date range in the header.
				String time_str_add = "";
				if(!TextUtils.isEmpty(time_str)){
					time_str_add = time_str + ": ";
				}
				NoSaleListBuilder builder = new NoSaleListBuilder();
				builder.setCountKey("no_visit_count")
						.setUrl(ClientVisitUtils.getUrlProvider(getFunId()).ClientVisitCover)
						.setTimeStart(map.get("time_start"))
						.setTimeEnd(map.get("time_end"))
						.setTimeStr(map.get("time_str"))
						.setClientTypeIdAndName(iai.mPropertys.getStringValue("cli_type_url_param"),
								iai.mPropertys.getStringValue("cli_type_str"),iai.getId(), iai.getName())
						.setHeaderRightColor(String.valueOf(R.color.orange))
						.setDistributionBtn();
				// The date header is set only when both bounds are present, since each is parsed
				// with Long.valueOf.
				if(!TextUtils.isEmpty(map.get("time_start")) && !TextUtils.isEmpty(map.get("time_end"))){
					builder.setHeaderLeft(time_str_add + 
							ClientManageUtils.getCommonAnalysisDate(
									Long.valueOf(map.get("time_start")), 
									Long.valueOf(map.get("time_end"))));
				}
				builder.buildTitle("2");
				// The analysis list opens under the client function id, not this function's id,
				// while its data URL comes from this function's cover endpoint.
				FunUtils.launchActivity(activity, getClientFunId(), ClientAnalyzeeListActivity.class, 
						ClientAnalyzeeListActivity.buildLaunchBundle(builder));
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public BaseCustomJSFunPlugin create(BaseActivity activity) {
		// Each call creates a new JS plugin, so no bridge state is shared between web activities.
		return new ClientVisitBaseCustomJSFunPlugin();
	}
	
	/**
	 * The three overloads chain together. This one adds the item to the list, the next resolves
	 * the title resource, and the last one builds the item.
	 */
	public void buildSimpleFilterItem(BaseActivity activity,
			List<FilterItem> items,String recordKey,int title,String url,String url_type_id,
			boolean isSelectNone,String fieldId){
		items.add(buildSimpleFilterItem(activity, recordKey, title, url, url_type_id, isSelectNone,fieldId));
	}
	
	public FilterItem buildSimpleFilterItem(BaseActivity activity,
			String recordKey,int title,String url,String url_type_id,
			boolean isSelectNone,String fieldId){
		return buildSimpleFilterItem(activity, recordKey, activity.getString(title), url, url_type_id, isSelectNone, fieldId);
	}
	
	public FilterItem buildSimpleFilterItem(BaseActivity activity,
			String recordKey,String title,String url,String url_type_id,
			boolean isSelectNone,String fieldId){
		// The multi-level picker is launched with a bundle holding the options URL and the id key,
		// and the data loader is bound to the custom field fieldId.
		Bundle b = ClientManageUtils.buildMultiLevelActivityParams(url, url_type_id);
		SimpleFilterItem filterItem = new SimpleFilterItem(recordKey, title);
		if(isSelectNone){
			filterItem.addOtherInfoItem(InfoItemAdapter.InfoItem.build("0",
					activity.getString(R.string.no_choose)));
		}
		filterItem.setFilterItemDataLoader(new CustomFieldsFilterItemDataLoader(activity).setFieldsId(fieldId));
		return filterItem.setLaunchClass(ClientManageMultiLevelActivity.class).setBundle(b);
	}

	/**
	 * Static, so it holds no configuration reference. DialogActivity instantiates it from the
	 * class name placed in its bundle and reaches the fill bundle through mActivity's intent.
	 */
	private static class DialogActivityPlugin extends ActivityPlugin<BaseActivity> implements DialogActivity.DialogButtonClickPlugin{

		@Override
		public boolean onDialogButtonClick(DialogInterface dialog, int which) {
			// Only the positive button opens the fill screen, and any other button just closes the
			// dialog.
			if(which == DialogInterface.BUTTON_POSITIVE){
				SystemUtils.launchActivity(mActivity, ClientVisitFillActivity.class, mActivity.getIntent().getBundleExtra("fill"));
			}
			return false;
		}
		
	}

	@Override
	public String getClientFunId() {
		// A fixed id used by onInitClientFunIdPlugin and by the no-sale list launch, whatever
		// funId this configuration has.
		return "9";
	}
	
	private class FunIdPlugin implements LocusBusinessUIPlugin,LocusBusinessNamePlugin,PlanFillLaunchPlugin,LocusBusinessLaunchPlugin
		,FunctionCardProvider{

		@Override
		public void onInitPlanFillBundle(Bundle bundle, PlanDataContext planDataContext, HashMap<String, Propertys> propertys) {
			// Copies the plan's client, location and plan-client id into the fill bundle, passes
			// the given properties as default_values, and attaches PlanFillActivityPlugin by class
			// name.
			bundle.putString("cli_id", planDataContext.cli_id);
			bundle.putString("cli_name", planDataContext.cli_name);
			bundle.putSerializable("cli_ll",new SerializableLatLng(planDataContext.lat, planDataContext.lng,planDataContext.location));
			bundle.putString("plan_cli_id", planDataContext.plan_cli_id);
			
			bundle.putSerializable("default_values", propertys);
			ActivityValueTransfer.addPluginClassName(bundle, PlanFillActivityPlugin.class);
		}
		
		@Override
		public int getListModeIcon(BusinessInfo bi) {
			return R.drawable.track_timeline_visit;
		}
		
		@Override
		public int getMapMarkerResId(BusinessInfo markProvider) {
			return R.drawable.selector_track_map2_red;
		}
		
		@Override
		public int getMapMarkerTextSelectColor(BusinessInfo bi) {
			return 0xffff796d;
		}
		
		@Override
		public String getFunName() {
			return null;
		}
		
		@Override
		public String getBusinessName(String funId) {
			// The name comes from a custom-text template, so it follows the text customisation of
			// CustomTextManager.
			return CustomTextManager.getInstance().formatCustomText("{baifang}{kehu}");
		}

		@Override
		public boolean onLaunchBusinessDetail(Activity activity, String type,
				String id, String name, long time,
				BusinessDataGroup dataGroupInfo) {
			// The type, id, name and time arguments are ignored. The record list opens for the
			// group's client only.
			ClientVisitUtils.launchClientVisitRecordActivity(activity,
					getFunId(), dataGroupInfo.cli_id, null);
			return true;
		}
		
		@Override
		public int getGroupDataIcon(BusinessDataGroup dataGroup) {
			return 0;
		}
		
		@Override
		public void onCreateFunctionCardButtonInfo(final String baseFunId, final BaseActivity activity,
				List<FunctionCardButtonInfo> infoList) {
			// The preference defaults to true, so the plan-add button shows unless it is turned
			// off. A click first fetches the function's auth asynchronously and checks it only
			// after a successful result.
			if(WQSharedPreferenceDefine.getBooleanValue("is_show_add_visit_plan", true)){
				infoList.add(new FunctionCardButtonInfo(activity.getString(R.string.visit_plan_add), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						activity.pushEvent(WQEventCode.HTTP_GetAllAuth, new Object[]{baseFunId}).addEventListener(new EventManager.OnEventListener() {
							
							@Override
							public void onEventRunEnd(Event event) {
								if(event.isSuccess()){
									Auth auth = event.findReturnParam(Auth.class);
									PlanUtils.checkPlanAuthAndLaunchPlanFill(activity, PlanVisitAddActivity.class, auth,baseFunId);
								}
							}
						});
					}
				}));
			}
			infoList.add(new FunctionCardButtonInfo(activity.getString(R.string.add) + activity.getString(R.string.visit), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Adding a visit opens the fill activity directly, with no auth check and no
					// launch bundle.
					launchActivity(activity, getFillActivityClass(), null);
				}
			}));
		}
		
		@Override
		public boolean canLaunchDetail(String baseFunId,BusinessDataGroup bdg) {
			return true;
		}
	}

	@Override
	public void onAddClientSortInfo(List<IdAndName> list) {
		// Sort ids "1" to "3" must match the ids that onShowExtraInfo tests. Id "3" is also the
		// default returned below.
		list.add(new IdAndName("1", WUtils.getString(R.string.visitenumbertolow)));
		list.add(new IdAndName("2", WUtils.getString(R.string.visitenumbertohight)));
		list.add(new IdAndName("3", WUtils.getString(R.string.unvisitetimetolow)));
	}

	@Override
	public String getDefaultClientSortId() {
		return "3";
	}

	@Override
	public CharSequence onShowExtraInfo(Propertys propertys,String id) {
		CharSequence extraInfo = null;
		// Ids "1" and "2" show the visit_num count between two text pieces. Id "3" shows the last
		// visit time. Any other id returns null.
		if("1".equals(id) || "2".equals(id)){
			extraInfo = WUtils.getString(R.string.visit_plan_visited)
					+ propertys.getIntValue("visit_num") + WUtils.getString(R.string.ci);
		}else if("3".equals(id)){
			long last_time = propertys.getLongValue("last_visit_time");
			// last_visit_time is in seconds and is converted to milliseconds. A value of zero or
			// less shows the visit_nuvisit text instead.
			if(last_time > 0) {
				last_time *= 1000L;
				if(DateUtils.isToday(last_time)){
					extraInfo = WUtils.getString(R.string.today) + WUtils.getString(R.string.visit_plan_visited);
				}else{
					
					// Counts the days from the start of the last visit's day to the current fixed
					// system time, in seconds. A result of 0 or less is raised to 1, so the text
					// never says zero days.
					long nowTime = WUtils.getDayZeroClockSecond(last_time);
					long curTime = XApplication.getFixSystemTime() / 1000L;
					int result = TimeUtils.getDisDays(nowTime,curTime);
					result = result<=0?1:result;
					extraInfo = result + WUtils.getString(R.string.ri)+ WUtils.getString(R.string.clientvisit_no_visit);
				}
			}else{
				extraInfo = WUtils.getString(R.string.visit_nuvisit);
			}
		}
		return extraInfo;
	}
}
