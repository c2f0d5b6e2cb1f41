/*
 * Configures the client-visit function. The constructor registers the function-card buttons, the
 * visit URLs, this class as the client sort provider, the find style and the report item groups,
 * and onLoad then adds the visit-mechanism plugin only when the function is bought.
 * onCreateFilterItems builds the list filters in a fixed order: a search item chosen from the
 * launching intent, then the multi-choice, template, time, server-backed, summary and
 * (conditionally) view-scope items. The template item starts hidden, and TemplateFilterPlugin
 * turns it on once a server check returns true. The sort provider methods share the sort id "3",
 * which is also the default.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.common.jsbridge.BaseCustomJSFunPlugin;
import com.garbenor.common.jsbridge.CustomJSFunPluginCreatorPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Creator;
import com.garbenor.core.Event;
import com.garbenor.core.XApplication;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.main.FunctionCardButtonInfo;
import com.garbenor.waiqing.activity.main.FunctionCardProvider;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.a.filteritem.CustomFieldsFilterItemDataLoader;
import com.garbenor.waiqing.ui.a.filteritem.FilterItem;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing.ui.a.filteritem.FindStyleVersion2;
import com.garbenor.waiqing.ui.a.filteritem.InputFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.MultiItemFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SearchFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleLookRangeFilterItem;
import com.garbenor.waiqing.ui.a.filteritem.SimpleLookTypeGenerator;
import com.garbenor.waiqing.ui.a.plan.client.PlanClientSortProvider;
import com.garbenor.waiqing.ui.clientmanage.ClientManageMultiLevelActivity;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.clientmanage.plugin.SimpleClientWorkExecutePlugin;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitURL;
import com.garbenor.waiqing.ui.clientvisit.filteritem.TimeFilterItem;
import com.garbenor.waiqing.ui.clientvisit2.http.CheckUseTemplateRunner;
import com.garbenor.waiqing.ui.lowfreqvisit.LowFreqVisitManager;
import com.garbenor.waiqing.ui.clientvisit2.plugin.ClientVisit2BaseCustomJSFunPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.ReportInfoItemGroupCreator;
import com.garbenor.waiqing.ui.report.order.OrderInfoItemGroupCreator;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.web.XWebViewActivity;

import java.util.HashMap;
import java.util.List;

public class ClientVisitFunctionConfiguration extends FunctionConfiguration implements CustomJSFunPluginCreatorPlugin,
        PlanClientSortProvider {

    /**
     * Passes ClientVisitTabActivity to the base configuration along with the function id; the list
     * and detail activities are supplied by the overrides further down.
     */
    public ClientVisitFunctionConfiguration(String funId) {
        super(funId, ClientVisitTabActivity.class);

        // Registers the card buttons for this function id, so the main page can show the add and
        // record shortcuts.
        FunctionManager.registerFunIdPlugin(funId, new FunIdPlugin());

        setShortNameId(R.string.visit);

        ClientVisitURL clientVisitURL = new ClientVisitURL() {
        };
        // Only these three paths are set here; ClientVisitGetType, ClientVisitGetArea and
        // ClientVisitGetLevel, read in onCreateFilterItems, keep whatever ClientVisitURL itself
        // holds.
        clientVisitURL.ClientVisitList = "/api/actual-visit/find-actual-visit-list";
        clientVisitURL.PlanVisitList = "/api/visit-detail-schedule/find-visit-detail-schedules-group-by-source-type";
        clientVisitURL.ClientVisitSetUser = "/visit/customOrganizationArchitectures/updateCustomOrganizationArchitectures";
        setUrlProvider(clientVisitURL);
        // Exposing this instance through the interface helper is how callers reach
        // onAddClientSortInfo, onShowExtraInfo and getDefaultClientSortId.
        getInterfaceHelper().setInterface(PlanClientSortProvider.class, this);
        manageAppPlugin(this);
        // The low-frequency visit notices open this function's plan page.
        manageAppPlugin(LowFreqVisitManager.getInstance());

        // Each call creates a fresh FindStyleVersion2 with settings turned off, so no find style
        // instance is shared between screens.
        setFindStyleCreator(new Creator<FindStyle, Void>() {
            @Override
            public FindStyle createObject(Void data) {
                return new FindStyleVersion2().setIsUseSettings(false);
            }
        });

        // Report item groups for this function are built by OrderInfoItemGroupCreator using the
        // "amount" key.
        getInterfaceHelper().setInterface(ReportInfoItemGroupCreator.class,
                new OrderInfoItemGroupCreator("amount"));
    }

    @Override
    public Class<?> getFillActivityClass() {
        return ClientVisitByWebActivity.class;
    }

    /**
     * Adds the plugin under id "9" only when the function is bought; its ignoreVerify override
     * returns true.
     */
    protected void onInitClientFunIdPlugin() {
        String funid = getFunId();
        if (FunctionManager.getInstance().isBuy(funid)) {// 拜访机制
            manageFunIdPlugin("9", new SimpleClientWorkExecutePlugin(funid) {

                @Override
                public boolean ignoreVerify() {
                    return true;
                }
            });
        }
    }

    @Override
    protected void onLoad() {
        // The base load runs first, and only then is the plugin added.
        super.onLoad();

        onInitClientFunIdPlugin();
    }

    @Override
    protected Class<?> onBuildListActivityClass(String funid) {
        return ClientVisitActivity.class;
    }

    /**
     * The cast holds only while the provider is the ClientVisitURL set in the constructor; any
     * other provider type would throw ClassCastException here.
     */
    private ClientVisitURL getVisitUrlProvider() {
        return (ClientVisitURL) getUrlProvider();
    }

    @Override
    public void onCreateFilterItems(BaseActivity activity, List<FilterItem> infoitems) {
        super.onCreateFilterItems(activity, infoitems);

        Intent intent = activity.getIntent();
        String clientId = intent.getStringExtra("cli_id");
        String cliName = intent.getStringExtra("uid");
        // Despite its name, cli_id holds the boolean "from_user" extra, not a client id.
        boolean cli_id = intent.getBooleanExtra("from_user", false);
        // With no "cli_id", no "uid" and "from_user" false, a general search over people and
        // clients is offered. Otherwise the search is limited to clients, and a non-empty "uid" is
        // sent as followerUserId. For example, uid "42" gives a client search bundle with
        // followerUserId=42.
        if (TextUtils.isEmpty(clientId) && TextUtils.isEmpty(cliName) && !cli_id) {
            SearchFilterItem searchFilterItem = new SearchFilterItem(activity.getString(R.string.visit_plan_search_hint), SearchPeopleAndClientActivity.class);// 搜索
            searchFilterItem.setType(1);
            infoitems.add(searchFilterItem);
        } else {
            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(cliName))
                ActivityValueTransfer.addHttpMapValue(bundle, "followerUserId", cliName);
            SearchFilterItem searchFilterItem = new SearchFilterItem(activity.getString(R.string.visit_plan_search_client_hint), SearchClientActivity.class);
            searchFilterItem.setSearchBundle(bundle);
            searchFilterItem.setType(1);
            infoitems.add(searchFilterItem);// 搜索
        }

        // Resetting this item selects today, not everything, while picking the "all" entry goes
        // through the base clear instead.
        TimeFilterItem timeFilterItem = (TimeFilterItem) new TimeFilterItem("time", activity.getString(R.string.time)) {
            @Override
            public void clearFilterData() {
                // Both bounds come from the fixed system time: the day's zero-clock second and its
                // last second, so "today" covers the whole current day.
                long start = WUtils.getDayZeroClockSecond(XApplication.getFixSystemTime());
                long end = WUtils.getDayLastSecond(XApplication.getFixSystemTime());
                setCurrentFilterData(new DataContext("today").setStartAndEndTime(start, end));
            }

            @Override
            protected void onFindInfoItemChoosed(Activity activity, InfoItemAdapter.InfoItem infoitem) {
                // Only the "all" entry uses the base clear; every other choice, quick or custom,
                // goes through onOtherFindInfoItemChoosed.
                if (infoitem.getId().equals(getAllItemId())) {
                    super.clearFilterData();
                } else {
                    onOtherFindInfoItemChoosed(activity, infoitem);
                }
            }
        }.setShowAll(true)
                .setDateFormat(DateFormatUtils.getDateFormat("yyyy-MM-dd"))
                .setTimeHttpKey("startVisitDate", "endVisitDate")
                .setTimeQuickOptionDataContextCreator()
                .addQuickOptionToday()
                .addQuickOptionYesterday()
                .addQuickOptionCurWeek()
                .addQuickOptionCurMonth()
                .addQuickOptionCurQuarter()
                .setSelectItemName(WUtils.getString(R.string.custom));
        // Selects the first extra option and then stores that selection's data as the default, so
        // a reset of the filter returns to it; the order of the two calls matters.
        timeFilterItem.setCurrentOtherInfoItem(0);
        timeFilterItem.setDefaultDataContext(timeFilterItem.getCurrentFilterData());
        // Each entry's id, such as SIMPLE_VISIT, is the value sent under the item's key, here
        // processType.
        infoitems.add(new MultiItemFilterItem("processType", R.string.visit_filter_progress)
                .addInfoItem("SIMPLE_VISIT", R.string.visit_flag_progress_jj)
                .addInfoItem("FLEXIBLE_VISIT", R.string.visit_flag_progress_lh));
        infoitems.add(new MultiItemFilterItem("visitType", R.string.visit_filter_type)
                .addInfoItem("SCHEDULED", R.string.visit_flag_plan)
                .addInfoItem("TEMPORARY", R.string.visit_flag_temp));
        infoitems.add(new MultiItemFilterItem("visitStatus", R.string.visit_filter_status)
                .addInfoItem("MISSED", R.string.visit_flag_miss)
                .addInfoItem("FINISHED", R.string.visit_plan_visited));
        // The template item is created with an empty fieldsId and is hidden at first (see
        // buildTemplateFilterItem).
        infoitems.add(buildTemplateFilterItem(activity, "type_id", ""));
        // The time item is added after the template item, even though it was built earlier, and
        // this sets its position in the filter list.
        infoitems.add(timeFilterItem);

        // The arguments are the request key, the title, the picker URL, the id field in the
        // response, whether to add a "none" entry, and the custom field id. Only the level item
        // below adds the "none" entry.
        buildSimpleFilterItem(activity, infoitems, "clienteleIndustryIds",
                R.string.clientmanage_type,
                getVisitUrlProvider().ClientVisitGetType,
                "type_id", false, "type")
                .setIsUseByCustomFieldId("type");

        buildSimpleFilterItem(activity, infoitems, "clienteleAreaIds",
                R.string.clientmanage_client_regional,
                getVisitUrlProvider().ClientVisitGetArea, "area_id",
                false, "area_id")
                .setIsUseByCustomFieldId("area_id");

        buildSimpleFilterItem(activity, infoitems, "clienteleLevelIds",
                R.string.clientmanage_client_level,
                getVisitUrlProvider().ClientVisitGetLevel, "cli_level_id",
                true, "cli_level_id")
                .setIsUseByCustomFieldId("cli_level_id");

        InputFilterItem inputFilterItem =
                new InputFilterItem("visitSummary", activity.getString(R.string.clientvisit_summary));
        infoitems.add(inputFilterItem);

        // The view-scope filter is offered only when no "uid" was passed in the intent.
        if (TextUtils.isEmpty(cliName)) {

            // Maps the all, self and subordinate choices to the server values sent under
            // "viewScope".
            SimpleLookRangeFilterItem filterItem = new SimpleLookRangeFilterItem()
                    .setLookTypeGenerator(new SimpleLookTypeGenerator()
                            .setAllHttpValue("ALL_EMPLOYEES")
                            .setMeHttpValue("SELF")
                            .setSubHttpValue("SUBORDINATE_EMPLOYEES")
                    )
                    .setLookRangeHttpKey("viewScope");

            infoitems.add(filterItem);
        }
    }

    @Override
    public BaseCustomJSFunPlugin create(BaseActivity activity) {
        // Returns a new plugin for each activity that asks for one.
        return new ClientVisit2BaseCustomJSFunPlugin();
    }

    @Override
    public void onAddClientSortInfo(List<IdAndName> list) {
        // Sort id "3" must match the checks in onShowExtraInfo and getDefaultClientSortId.
        list.add(new IdAndName("3", WUtils.getString(R.string.unvisitetimetolow))); // 未拜访时长
    }

    @Override
    public CharSequence onShowExtraInfo(Propertys p, String sortId) {
        if ("3".equals(sortId)) {
            long unVisitDays = p.getLongValue("unvisitedDurationDays");
            long visitNum = p.getLongValue("visit_num");
            if (unVisitDays > 0) {
                return unVisitDays + WUtils.getString(R.string.ri) + WUtils.getString(R.string.clientvisit_no_visit);
            } else if (visitNum > 0) {
                return WUtils.getString(R.string.clientvisit_today_visit);
            } else {
                return WUtils.getString(R.string.visit_nuvisit);
            }
        }
        return null;
    }

    @Override
    public Class<?> getDetailTabActivityClass() {
        return ClientVisitUserViewPagerTabActivity.class;
    }

    /**
     * Adds the item to the list and also returns it, so callers can chain setIsUseByCustomFieldId.
     */
    public FilterItem buildSimpleFilterItem(BaseActivity activity, List<FilterItem> filterItems,
                                            String key, int titleResId, String http,
                                            String respondToIdName, boolean addNoneItem, String fieldsId) {
        FilterItem filterItem = buildSimpleFilterItem(activity, key, titleResId, http,
                respondToIdName, addNoneItem, fieldsId);

        filterItems.add(filterItem);
        return filterItem;
    }

    public FilterItem buildSimpleFilterItem(BaseActivity activity,
                                            String key, int titleResId, String http,
                                            String respondToIdName, boolean addNoneItem, String fieldsId) {

        // Resolves the title resource through the activity and delegates to the string overload.
        return buildSimpleFilterItem(activity, key, activity.getString(titleResId),
                http, respondToIdName, addNoneItem, fieldsId);
    }

    public FilterItem buildSimpleFilterItem(BaseActivity activity,
                                            String key, String title, String http,
                                            String respondToIdName,
                                            boolean addNoneItem, String fieldsId) {
        // The picker opened is ClientManageMultiLevelActivity, fed with the URL and response id
        // field packed by ClientManageUtils.
        Bundle b = ClientManageUtils.buildMultiLevelActivityParams(http, respondToIdName);
        SimpleFilterItem simpleFilterItem = new SimpleFilterItem(key, title);
        // When asked, puts a "none chosen" entry with id "0" ahead of the loaded choices.
        if (addNoneItem) {
            simpleFilterItem.addOtherInfoItem(InfoItemAdapter.InfoItem.build(
                    "0", activity.getString(R.string.no_choose)));
        }
        simpleFilterItem.setFilterItemDataLoader(new CustomFieldsFilterItemDataLoader(activity).setFieldsId(fieldsId));
        return simpleFilterItem.setLaunchClass(ClientManageMultiLevelActivity.class).setBundle(b);
    }

    public FilterItem buildTemplateFilterItem(BaseActivity activity, String respondToIdName, String fieldsId) {
        // Requests the templates as a JSON stream, reads the list under "data", and sends type
        // CUSTOMER_MANAGEMENT and status ENABLED as extra parameters.
        Bundle b = ClientManageUtils.buildMultiLevelActivityParams("/api/template/findTemplates", respondToIdName);
        b.putBoolean("use_json_stream", true);
        b.putString("listkey", "data");
        HashMap<String, String> otherParams = new HashMap<>();
        otherParams.put("type", "CUSTOMER_MANAGEMENT");
        otherParams.put("status", "ENABLED");
        b.putSerializable("otherparams", otherParams);
        SimpleFilterItem simpleFilterItem = new SimpleFilterItem("clienteleTemplateIds", activity.getString(R.string.clientmanage_templet)) {
            @Override
            protected void onAttachFindActivity(BaseActivity activity) {
                super.onAttachFindActivity(activity);
                // Each time the item attaches to a find activity, a new TemplateFilterPlugin is
                // registered there to decide whether the item shows.
                activity.registerPlugin(new TemplateFilterPlugin(this));
            }
        };
        simpleFilterItem.setFilterItemDataLoader(new CustomFieldsFilterItemDataLoader(activity).setFieldsId(fieldsId));
        // Starts hidden; only a true result from the template check turns it on.
        simpleFilterItem.setIsUse(false);
        return simpleFilterItem.setLaunchClass(ClientManageMultiLevelActivity.class).setBundle(b);
    }

    /**
     * Runs the template-use check when attached and shows the filter item if the answer is true;
     * it never hides the item again.
     */
    private static class TemplateFilterPlugin extends ActivityPlugin<BaseActivity>
            implements BaseActivity.OnActivityEventEndPlugin {

        private final String eventCode = "ClientVisitFunctionConfiguration_buildTemplateFilterItem";
        private SimpleFilterItem filter;

        public TemplateFilterPlugin(SimpleFilterItem filter) {
            this.filter = filter;
        }

        @Override
        protected void onAttachActivity(BaseActivity activity) {
            super.onAttachActivity(activity);
            // The runner is registered before the event is pushed, and the listener is added
            // before the push as well, so the event has a runner and its end is not missed.
            AndroidEventManager.getInstance().registerEventRunner(
                    eventCode, new CheckUseTemplateRunner());
            activity.addAndManageEventListener(eventCode);
            activity.pushEventNoProgress(eventCode);
        }

        @Override
        public void onActivityEventEnd(Event event) {
            if (event.isEventCode(eventCode)) {
                // A null or false result leaves the item hidden.
                Boolean use = event.findReturnParam(Boolean.class);
                if (Boolean.TRUE.equals(use)) {
                    filter.setIsUse(true);
                }
            }
        }
    }

    /**
     * Provides the two card buttons: one opens the "/visit" web page, the other opens this
     * function's own activity.
     */
    private class FunIdPlugin implements FunctionCardProvider {

        @Override
        public void onCreateFunctionCardButtonInfo(String funId, BaseActivity activity,
                                                   List<FunctionCardButtonInfo> buttons) {
            buttons.add(new FunctionCardButtonInfo(activity.getString(R.string.clientvisit_add), new
                    View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    XWebViewActivity.launch(activity, "/visit");
                }
            }));

            buttons.add(new FunctionCardButtonInfo(activity.getString(R.string.clientvisit_record), new
                    View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // The bundle carries page 1 into the function activity launched for this
                    // configuration's function id.
                    bundle.putInt("page", 1);
                    FunUtils.launchFunctionActivity(activity,
                            WQApplication.getFunctionInfo(ClientVisitFunctionConfiguration.this.getFunId()), bundle);
                }
            }));
        }

        @Override
        public String getFunName() {
            // Returns null, so this provider supplies no function name.
            return null;
        }

    }

    @Override
    public String getDefaultClientSortId() {
        return "3";
    }
}
