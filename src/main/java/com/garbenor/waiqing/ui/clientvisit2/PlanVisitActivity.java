/*
 * Shows a visit-plan screen that lets the user drill down through department levels, pick a day or
 * week on a calendar, and list the planned client visits for it, with most actions opening web
 * pages through XWebViewActivity. Department children come from one org request whose result is
 * flattened into an in-memory map, so deeper levels open from that cache rather than a new
 * request. The plan list is loaded through a pull-to-refresh plugin whose request parameters come
 * from the calendar's current time and mode. The refresh result supplies the header statistic and
 * the schedule setting that item clicks later read. Every web page is launched with request code
 * 100, so returning from any of them refreshes the plan list if it is showing.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.common.pulltorefresh.RefreshActivityEventHandler;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.ContentStatusViewProvider;
import com.garbenor.core.Event;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.DataGroupAdapter;
import com.garbenor.waiqing.adapter.PaddingLineAdapterWrapper;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.ui.a.plan.PlanClient;
import com.garbenor.waiqing.ui.a.plan.PlanClientGroupAdapter;
import com.garbenor.waiqing.ui.a.plan.PlanListMultiLevelActivityPlugin;
import com.garbenor.waiqing.ui.a.plan.PlanListOrgAdapter;
import com.garbenor.waiqing.ui.a.plan.PlanStatistic;
import com.garbenor.waiqing.ui.a.plan.PlanStatisticAdapter;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitUtils;
import com.garbenor.waiqing.ui.clientvisit.PlanVisitAddActivity;
import com.garbenor.waiqing.ui.clientvisit2.entity.PlanOrgItem;
import com.garbenor.waiqing.ui.clientvisit2.entity.ScheduleSetting;
import com.garbenor.waiqing.ui.clientvisit2.http.FindNearestScheduleRunner;
import com.garbenor.waiqing.ui.clientvisit2.http.GetPlanOrgRunner;
import com.garbenor.waiqing.ui.clientvisit2.http.PlanVisitGetListRunner;
import com.garbenor.waiqing.ui.clientvisit2.plugin.BottomViewPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.web.XWebViewActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Extends the earlier PlanVisitActivity and replaces its bottom buttons, adapters, list plugin and
 * click handling.
 */
public class PlanVisitActivity
        extends com.garbenor.waiqing.ui.clientvisit.PlanVisitActivity {
    /**
     * Holds the plugin built in createPlanListMultiLevelActivityPlugin; onActivityResult uses it
     * to refresh the list.
     */
    protected PlanListMultiLevelActivityPlugin mPlanListMultiLevelActivityPlugin;
    /**
     * Maps a department id to its child items, filled from the whole org tree by fillCacheData; a
     * department with no children maps to an empty list.
     */
    private HashMap<String, List<PlanOrgItem>> cacheData = new HashMap<>();
    /**
     * Reused for each calendar cell in onUpdateDayView to read the day of the month.
     */
    private Calendar cal = Calendar.getInstance();
    private SimpleDateFormat dateFormat = DateFormatUtils.getDateFormat("yyyy-MM-dd");
    /**
     * The statistic whose day is highlighted on the calendar; set by the list plugin and cleared
     * when a level is opened, removed or refreshed.
     */
    private PlanStatistic planStatistic;
    /**
     * Taken from the last successful list refresh; the off-duty visit limit dialog in onItemClick
     * reads its perUnExitPlanClient.
     */
    private ScheduleSetting scheduleSetting;
    private BottomViewPlugin bottomViewPlugin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent's tab buttons are cleared after super.onCreate and replaced by two bottom
        // buttons; only the first has an icon, and onClick tells them apart by their label text.
        super.onCreate(savedInstanceState);
        getTabButtonAdapter().clear();
        List<BottomViewPlugin.ButtonInfo> tabButtonList = new ArrayList<>();
        BottomViewPlugin.ButtonInfo buttonInfo = new BottomViewPlugin.ButtonInfo(getString(R.string.visit_temp), R
                .drawable.gen_but_add);
        tabButtonList.add(buttonInfo);
        buttonInfo = new BottomViewPlugin.ButtonInfo(getString(R.string.visit_client), 0);
        tabButtonList.add(buttonInfo);
        registerPlugin(new BottomViewPlugin(tabButtonList).setListener(this));

    }

    @Override
    public void onUpdateDayView(long dayTime, View dayView) {

        // Marks only the cell whose date matches planStatistic.dateStr and only when it has at
        // least one planned client. The day is shown as "day(count)" and the font shrinks as the
        // count grows. For example, 12 clients on the 5th show "5(12)" at 11sp, 3 clients show
        // "5(3)" at 13sp, and every other cell is reset to 15sp.
        super.onUpdateDayView(dayTime, dayView);
        TextView dayTextView = (TextView) dayView.findViewById(com.garbenor.waiqing_core.R.id
                .tvDay);
        // dayTime is in milliseconds and is divided by 1000 before formatting, so the formatter is
        // given seconds; the resulting yyyy-MM-dd string is compared with dateStr.
        String time = DateFormatUtils.format(dayTime / 1000, dateFormat);
        if (planStatistic != null && planStatistic.plannedVisitClienteleNumbers > 0 && time.equals(planStatistic.dateStr)) {
            cal.setTimeInMillis(dayTime);
            int num = cal.get(Calendar.DAY_OF_MONTH);
            if (planStatistic.plannedVisitClienteleNumbers >= 10) {
                dayTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            } else {
                dayTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            }
            dayTextView.setText(num + "(" + planStatistic.plannedVisitClienteleNumbers + ")");
        } else {
            dayTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
    }

    @Override
    public boolean requestAnimateRemoveLastLevel() {
        // Clears the highlighted day and redraws the month before the level is removed, so the
        // calendar never marks a day that belonged to the removed level.
        planStatistic = null;
        mMonthWeekView.updateMonthView();
        return super.requestAnimateRemoveLastLevel();
    }

    @Override
    protected void registerEventRunner() {
        // Links each event code to the runner that performs it. The plan list runner is given the
        // same list URL it is registered under; the org runner backs the department cache and the
        // nearest-schedule runner backs search results.
        super.registerEventRunner();
        mEventManager.registerEventRunner(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).PlanVisitList, new
                PlanVisitGetListRunner(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).PlanVisitList));
        mEventManager.registerEventRunner(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).PlanVisitOrg, new
                GetPlanOrgRunner());
        mEventManager.registerEventRunner("/api/visit-detail-schedule/find-nearest-schedule", new
                FindNearestScheduleRunner());
    }

    @Override
    protected PlanListMultiLevelActivityPlugin createPlanListMultiLevelActivityPlugin() {
        // After a plan is deleted, added or modified, or a client is deleted, the whole list is
        // refreshed. The edit tab is enabled only when the list data allows editing through the
        // is_can_edit key, and the route tab is enabled by the plan list.
        mPlanListMultiLevelActivityPlugin = new OwnPlanListMultiLevelActivityPlugin(mPlanListPullToRefreshPlugin = createPlanListPullToRefreshPlugin())
                .bindRefreshAllEventCode(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).PlanVisitDeletePlan)
                .bindRefreshAllEventCode(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).PlanVisitAddPlan)
                .bindRefreshAllEventCode(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).PlanVisitModifyPlan)
                .bindRefreshAllEventCode(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).PlanVisitDeleteClient)
                .setGetOrgEventCode(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).PlanVisitOrg)
                .setSearchInfo("/api/visit-detail-schedule/find-scheduled-clients-and-users")
                .setLaunchAddPlanActivityClass(PlanVisitAddActivity.class)
                .setPlanOrgItemClass(PlanOrgItem.class)
                .addTabBtnIdEnableByPlanList(new PlanListMultiLevelActivityPlugin.TabBtnEnableInfo(getString(R.string.edit)).setEnableByEdit
                        (true).setEnableByEditKey
                        ("is_can_edit"))
                .addTabBtnIdEnableByPlanList(WUtils.getString(R.string.route));
        return mPlanListMultiLevelActivityPlugin;
    }

    @Override
    protected PlanListMultiLevelActivityPlugin.PlanListPullToRefreshPlugin createPlanListPullToRefreshPlugin() {
        return new PlanVisitMultiLevelPullToRefreshPlugin();
    }

    @Override
    public void onClick(View v) {
        // Bottom buttons carry a ButtonInfo tag and the statistic header's route button carries a
        // PlanStatistic tag; any other view is left to the parent.
        super.onClick(v);
        if (v.getTag() != null && v.getTag() instanceof BottomViewPlugin.ButtonInfo) {
            BottomViewPlugin.ButtonInfo buttonInfo = (BottomViewPlugin.ButtonInfo) v.getTag();
            // The button is matched by its localized label, so both buttons must keep the same
            // strings used when they were built in onCreate.
            if (buttonInfo.name.equals(getString(R.string.visit_temp))) {
                XWebViewActivity.launchForResult(this, "/visit", 100);

            } else if (buttonInfo.name.equals(getString(R.string.visit_client))) {
                XWebViewActivity.launchForResult(this, "/discover-client", 100);
            }
        } else if (v.getTag() != null && v.getTag() instanceof PlanStatistic) {
            PlanStatistic stat = (PlanStatistic) v.getTag();
            // Opens the route page for the statistic's user and date.
            XWebViewActivity.launchForResult(this, String.format("/visit-schedule/line/%s/%s", stat.user_id, stat
                    .dateStr), 100);
        }
    }

    @Override
    protected void onLevelCountChanged() {
        // When at least two levels are open, the left list scrolls to the department shown in the
        // rightmost level. The selection is posted so it runs after the list has laid out its new
        // data; a department not found in the left adapter (index -1) is skipped.
        super.onLevelCountChanged();
        int count = mLevelInfos.size();
        if (count > 1) {
            LevelInfo liLeft = getLevel(count - 2);
            LevelInfo liRight = getLevel(count - 1);
            int index = liLeft.mAdapter.index(liRight.mLastDeptId);
            if (index >= 0) {
                final LevelInfo li = liLeft;
                final int pos = index;
                li.getListView().post(new Runnable() {
                    @Override
                    public void run() {
                        li.getListView().setSelection(pos);
                    }
                });
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only non-header rows of a grouped adapter are handled here; every other item goes to the
        // parent.
        Object object = parent.getItemAtPosition(position);
        if (object != null && object instanceof DataGroupAdapter.PosInfo) {
            DataGroupAdapter.PosInfo posInfo = (DataGroupAdapter.PosInfo) object;
            if (!posInfo.isHead()) {
                PlanClient PlanClient = (PlanClient) posInfo.item;
                // Routing by status: 4 opens the missed-visit detail, 2 opens the finished-visit
                // detail, and 0, 1 and 5 are handled for the current user. For another user's
                // client only status 1 on today does anything.
                if (PlanClient.status == 4) {//漏访详情
                    XWebViewActivity.launchForResult(this, String.format("/visit/miss/detail/%s", PlanClient.getId
                            ()), 100);
                } else {
                    if (PlanClient.status == 2) {
                        // A SIMPLE_VISIT finished visit is looked up by its actual visit id; any
                        // other process type is looked up by client id and plan id.
                        if (PlanClient.visitProcessType.equals("SIMPLE_VISIT")) {
                            XWebViewActivity.launchForResult(this, String.format("/visit/detail/%s", PlanClient
                                            .actualVisitId),
                                    100);
                        } else {
                            XWebViewActivity.launchForResult(this, String.format("/visit/detail/%s/%s", PlanClient
                                            .getClientId(), PlanClient
                                            .getId()),
                                    100);
                        }
                    } else {
                        // The current user's own plans may start a visit, but only with status 1
                        // and a plan time of today; statuses 0 and 5 only show a tip.
                        if (IMKernel.isLocalUser(PlanClient.followerUserId)) {
                            if (PlanClient.status == 0) {//不在拜访日期内
                                showYesNoDialog(R.string.sure, 0, R.string.plan_untoday_tip, null);
                            } else if (PlanClient.status == 5) {//终端关闭
                                showYesNoDialog(R.string.sure, 0, R.string.plan_terminated_tip, null);
                            } else if (PlanClient.status == 1) {//可进行拜访
                                if (DateUtils.isToday(PlanClient.time)) {//只能在计划开始日期可以进入
                                    //路线拜访限制
                                    boolean isRouteScheduleLimit = PlanClient.isRouteScheduleLimit;
                                    // The route limit blocks the visit with a tip and nothing
                                    // else.
                                    if (isRouteScheduleLimit) {
                                        showYesNoDialog(R.string.sure, 0, R.string.plan_routexchedule_limit_tip, null);
                                        return;
                                    }
                                    //离岗未签退拜访限制
                                    boolean isPerUnExistLimit = PlanClient.isPerUnExistLimit;
                                    if (isPerUnExistLimit) {
                                        // The off-duty limit offers to open the detail of the
                                        // unfinished visit held in scheduleSetting, the value from
                                        // the last list refresh, so the user can sign out first.
                                        showYesNoDialog(R.string.plan_go_signout, R.string.cancel, R.string.plan_perunexist_limit_tip, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    XWebViewActivity.launchForResult(PlanVisitActivity.this, String.format("/visit/detail/%s/%s",scheduleSetting.perUnExitPlanClient.getClientId(), scheduleSetting.perUnExitPlanClient
                                                            .getId()), 100);
                                                }
                                            }
                                        });
                                        return;
                                    }
                                    //允许拜访
                                    XWebViewActivity.launchForResult(this, String.format("/visit/%s/%s", PlanClient
                                            .getClientId(), PlanClient.getId
                                            ()), 100);
                                }
                            }
                        } else {//非本人(只能查看当天的拜访)
                            if (PlanClient.status == 1) {//可进行拜访
                                if (DateUtils.isToday(PlanClient.time)) {//只能在计划开始日期可以进入
                                    // For another user, the current HTTP values plus that client
                                    // and follower are passed on to
                                    // ShopInspectionRecordClientActivity.
                                    HashMap<String, String> values = buildHttpValues();
                                    values.put("clienteleId", PlanClient.cli_id);
                                    values.put("followerUserId", PlanClient.followerUserId);
                                    ShopInspectionRecordClientActivity.lunchActivity(this, PlanClient.cli_id,
                                            PlanClient.getClientName(),
                                            values);
                                }
                            }
                        }
                    }

                }
            }

        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    protected void onExecuteEventRunEnd(Event event) {
        // The first event parameter is the department id the org request was made for.
        String deptId = (String) event.getParamAtIndex(0);
        if (event.isSuccess()) {
            // The whole org tree comes back on each success, so the cache is cleared and rebuilt
            // from it. The root level is then handled by the parent, and any other level shows its
            // children from the rebuilt cache. A failed event does nothing.
            List<PlanOrgItem> arrayList = event.findReturnParam(List.class);
            cacheData.clear();
            fillCacheData(arrayList);
            if (isRootLevel(deptId)) {
                super.onExecuteEventRunEnd(event);
            } else {
                List<PlanOrgItem> data = cacheData.get(deptId);
                handleDeptChilds(false, deptId, data);
            }

        }
    }


    /**
     * Walks the tree depth-first and stores every department's children under its id;
     * non-department items are not keys. For example, a root department A with child department B
     * and user U gives A→[B, U] and B→its own children.
     */
    protected void fillCacheData(List<PlanOrgItem> data) {
        data.forEach(item -> {
            if (item.isDepartment) {
                List<PlanOrgItem> children = item.children;
                if (children == null) {
                    children = new ArrayList<>();
                }
                cacheData.put(item.getId(), children);
                fillCacheData(children);
            }
        });
    }

    @Override
    public void requestOpenNextLevel(String deptId) {
        // Only the root level goes through the parent; deeper levels open from the cache filled by
        // onExecuteEventRunEnd, and mClickDepartId is set so the opened level knows its
        // department.
        if (isRootLevel(deptId)) {
            super.requestOpenNextLevel(deptId);
        } else {
            mClickDepartId = deptId;
            List<PlanOrgItem> data = cacheData.get(deptId);
            handleDeptChilds(false, deptId, data);
        }
        // Cleared after opening, but unlike the other places that clear it, the month view is not
        // redrawn here.
        planStatistic = null;
    }

    @Override
    protected BaseUserAdapter onCreateUserAdapter() {
        // The user adapter shows completed counts and labels planned numbers with the weekly plan
        // string.
        return new PlanListOrgAdapter(this).setShowCompleteNum(true).setPlanNumStringId(R.string.visit_plan_week_num);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every web page in this activity is opened with request code 100, so returning from any
        // of them refreshes the plan list when it is visible.
        if (requestCode == 100) {
            if (mPlanListMultiLevelActivityPlugin.isPlanListShowing()) {
                mPlanListMultiLevelActivityPlugin.refreshAll();
            }
        }
    }

    /**
     * Groups plan clients into sections, drawing each header from a section name and each row
     * through a padding wrapper around the item adapter.
     */
    protected class PlanVisitSectionAdapter extends
            PlanClientGroupAdapter<PlanClient, PlanVisitSection> {
        private PaddingLineAdapterWrapper mPaddingLineAdapterWrapper;

        @Override
        public DataGroupAdapter setItemAdaper(SetBaseAdapter<PlanClient> itemAdapter) {
            // The wrapper has to be created before super.setItemAdaper, since getItemView draws
            // rows through it.
            mPaddingLineAdapterWrapper = new PaddingLineAdapterWrapper(itemAdapter, WUtils.dipToPixel(16))
                    .setJustLinePadding(true);
            return super.setItemAdaper(itemAdapter);
        }

        @Override
        public View getGroupHeadView(PlanVisitSection section, int position,
                                     View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = SystemUtils.inflate(parent.getContext(),
                        R.layout.planvisit_two_section_adapter);
            }
            ((TextView) convertView.findViewById(R.id.tvName)).setText(section.name);

            return convertView;
        }

        @Override
        public View getItemView(PosInfo<PlanVisitSection, PlanClient> pi, PlanClient item,
                                   int position, View convertView, ViewGroup parent) {
            // The bottom line is hidden for every group except the last one; rows are then drawn
            // by the wrapped item adapter.
            mPaddingLineAdapterWrapper.setHideLastLine(pi.groupIndex != getGroupCount() - 1);
            return mPaddingLineAdapterWrapper.getView(position, convertView, parent);
        }
    }

    /**
     * Draws one plan client row with its name, a check mark for status 2, a missed mark for status
     * 4, and a remark block.
     */
    private class PlanVisitAdapter extends SetBaseAdapter<PlanClient> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = SystemUtils.inflate(parent.getContext(), R.layout
                        .planvisit_two_adapter);
            }
            PlanClient planClient = (PlanClient) getItem(position);
            TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
            TextView tvRemark = (TextView) convertView.findViewById(R.id.tvRemark);
            TextView tvshifang = (TextView) convertView.findViewById(R.id.tvshifang);
            ImageView ivSelect = (ImageView) convertView.findViewById(R.id.ivSelect);
            tvName.setText(planClient.name);
            ivSelect.setVisibility(View.GONE);
            tvshifang.setVisibility(View.GONE);
            // The remark joins up to four parts in a fixed order, one per line: the miss reason
            // (status 4 only), the schedule description, the arrival and departure time, and the
            // order description. For example, a missed visit with a description gives two lines;
            // when all parts are empty, the remark view is hidden.
            SpannableStringBuilder sbRemark = new SpannableStringBuilder();

            if (planClient.status == 2) {
                ivSelect.setVisibility(View.VISIBLE);
            } else if (planClient.status == 4) {
                tvshifang.setVisibility(View.VISIBLE);
                sbRemark.append(PlanVisitActivity.this.getString(R.string.plan_miss_reason, planClient.missReason));
            }

            if (!TextUtils.isEmpty(planClient.scheduleDescription)) {
                if (sbRemark.length() > 0) {
                    sbRemark.append("\n");
                }
                sbRemark.append(planClient.scheduleDescription);
            }

            SpannableStringBuilder timeSB = planClient.arrivalDepartureTime();
            if (!TextUtils.isEmpty(timeSB)) {
                if (sbRemark.length() > 0) {
                    sbRemark.append("\n");
                }
                sbRemark.append(timeSB);
            }
            if (!TextUtils.isEmpty(planClient.orderDescription)) {
                if (sbRemark.length() > 0) {
                    sbRemark.append("\n");
                }
                sbRemark.append(planClient.orderDescription);
            }

            if (sbRemark.length() > 0) {
                tvRemark.setText(sbRemark);
                tvRemark.setVisibility(View.VISIBLE);
            } else {
                tvRemark.setText(sbRemark);
                tvRemark.setVisibility(View.GONE);
            }

            return convertView;
        }

    }

    /**
     * Supplies the adapters for the plan list and loads it: pull-down and load-more both push the
     * plan list event with the activity's current HTTP values.
     */
    private class PlanVisitMultiLevelPullToRefreshPlugin extends PlanListMultiLevelActivityPlugin
            .PlanListPullToRefreshPlugin {

        @Override
        protected void onAttachActivity(BaseUserMultiLevelActivity activity) {
            super.onAttachActivity(activity);
            // Adding a client visit elsewhere refreshes this list through a
            // RefreshActivityEventHandler bound to this plugin.
            PlanVisitActivity.this.registerActivityEventHandlerEx(ClientVisitUtils.getUrlProvider
                            (WUtils.getFunId(activity)).ClientVisitAdd,
                    new RefreshActivityEventHandler(this));
            getContentStatusViewProvider().setNoResultText(PlanVisitActivity.this.getString(R.string.clientvisit_record_empty));

        }

        @Override
        public PlanStatisticAdapter onCreatePlanStatisticAdapter(BaseUserMultiLevelActivity activity) {
            // The adapter is also stored on the activity so the activity can reach the header it
            // draws.
            PlanVisitActivity.this.mHeadStatisticAdapter = new HeadStatisticAdapter(activity);
            return PlanVisitActivity.this.mHeadStatisticAdapter;
        }

        @Override
        public PlanClientGroupAdapter onCreatePlanClientGroupAdapter(BaseUserMultiLevelActivity activity) {
            // The item adapter is set right after construction because the section adapter's row
            // drawing depends on it.
            PlanVisitActivity.this.mPlanVisitSectionAdapter = new PlanVisitSectionAdapter();
            PlanVisitActivity.this.mPlanVisitSectionAdapter.setItemAdaper(new PlanVisitAdapter());
            return PlanVisitActivity.this.mPlanVisitSectionAdapter;
        }

        @Override
        public void onPullDownToRefresh() {
            pushEventRefresh(ClientVisitUtils.getUrlProvider(WUtils.getFunId(mActivity)).PlanVisitList, new
                    Object[]{PlanVisitActivity.this.buildHttpValues()});
        }

        @Override
        public void onStartLoadMore(XEndlessAdapter adapter) {
            pushEventLoad(ClientVisitUtils.getUrlProvider
                    (WUtils.getFunId(mActivity)).PlanVisitList, new
                    Object[]{PlanVisitActivity.this.buildHttpValues()});
        }

        @Override
        protected void onRefreshEventEnd(Event event) {
            // On success the header statistic and schedule setting are both taken from the event's
            // return values, and the month view is redrawn. The schedule setting is what the
            // off-duty dialog in onItemClick uses.
            super.onRefreshEventEnd(event);
            if (event.isSuccess()) {
                PlanVisitActivity.this.mHeadStatistic = event.findReturnParam(PlanStatistic.class);
                PlanVisitActivity.this.mMonthWeekView.updateMonthView();

                PlanVisitActivity.this.scheduleSetting = event.findReturnParam(ScheduleSetting.class);
            }
        }

    }

    /**
     * Draws the statistic header: date, planned and visited counts, a route button and a progress
     * bar.
     */
    private class HeadStatisticAdapter extends PlanStatisticAdapter {

        public HeadStatisticAdapter(Context context) {
            super(context);
        }

        @Override
        protected int getConvertViewLayoutId() {
            return R.layout.planvisit_two_section_adapter_statistic;
        }

        @Override
        public void setStatistic(PlanStatistic statistic) {
            TextView dateTextView = (TextView) mConvertView.findViewById(R.id.dateTextView);
            dateTextView.setText(statistic.timeStr);
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("计划%d家", statistic.plannedVisitClienteleNumbers));
            sb.append(String.format(",已%s%d家", WUtils.getString(R.string.visit), statistic
                    .actualVisitClienteleNumbers));

            TextView plannedTextView = (TextView) mConvertView.findViewById(R.id.plannedTextView);
            plannedTextView.setText(sb);

            // The route button is hidden for days before today and for other users. It carries the
            // statistic as its tag so the activity's onClick can build the route URL.
            mConvertView.findViewById(R.id.viewRouteButton).setVisibility((statistic
                    .isTodayBefore || !IMKernel.isLocalUser(statistic.user_id) ? View.GONE : View
                    .VISIBLE));
            mConvertView.findViewById(R.id.viewRouteButton).setTag(statistic);
            mConvertView.findViewById(R.id.viewRouteButton).setOnClickListener(PlanVisitActivity.this);
            // Progress is the percentage of planned visits done, using integer division. For
            // example, 3 of 8 gives 300 / 8 = 37; zero planned gives 0, which avoids dividing by
            // zero.
            if (statistic.plannedVisitClienteleNumbers > 0) {
                ((ProgressBar) mConvertView.findViewById(R.id.progressBar)).setProgress(statistic.plannedActualVisitTimes
                        * 100 / statistic
                        .plannedVisitClienteleNumbers);
            } else {
                ((ProgressBar) mConvertView.findViewById(R.id.progressBar)).setProgress(0);
            }

        }
    }

    /**
     * Adds calendar-based request parameters, keeps the calendar highlight in step with the
     * statistic, and turns search results into opened levels. It also listens for the
     * nearest-schedule event so a searched client can be located.
     */
    private class OwnPlanListMultiLevelActivityPlugin extends PlanListMultiLevelActivityPlugin implements BaseActivity.OnActivityEventEndPlugin {

        public OwnPlanListMultiLevelActivityPlugin(PullToRefreshPlugin<?> pullToRefreshPlugin) {
            super(pullToRefreshPlugin);
            setUseViewType(true);
            // Registering this code is what lets onActivityEventEnd below receive the
            // nearest-schedule result.
            PlanVisitActivity.this.addAndManageEventListener("/api/visit-detail-schedule/find-nearest-schedule");
        }

        @Override
        public void onAddHttpParam(HashMap<String, String> params) {
            super.onAddHttpParam(params);

            // In week mode the range covers the whole week that contains the calendar's current
            // time. In day mode both bounds are that day, formatted from its first and last
            // second; these helpers return seconds, so the values are multiplied by 1000.
            long time = mMonthWeekView.getCurrentTime();
            SimpleDateFormat sdf = DateFormatUtils.getDateFormat("yyyy-MM-dd");
            if (mIsWeekTime) {
                params.put("scheduleStartDate", sdf.format(new Date(DateUtils.getWeekFirstDay(time))));
                params.put("scheduleEndDate", sdf.format(new Date(DateUtils.getWeekLastDay(time))));
            } else {
                Calendar calendar = DateUtils.ThreadLocalCalendar.get();
                calendar.setTimeInMillis(time);
                params.put("scheduleStartDate", sdf.format(WUtils.getDayZeroClockSecond(calendar.getTimeInMillis()) * 1000L));
                params.put("scheduleEndDate", sdf.format(WUtils.getDayLastSecond(calendar.getTimeInMillis()) * 1000L));
            }
            // The follower is sent only when a current user id is set.
            if (!TextUtils.isEmpty(PlanVisitActivity.this.mCurrentUid)) {
                params.put("followerUserId", PlanVisitActivity.this.mCurrentUid);
            }
            params.put("fun_id", "112");
            params.put("scene", "VISIT_RECORD");
            params.put("requestVisitDetailScheduleStatistics", "true");
            // Statistics are always requested, for the start of the calendar's current day, even
            // in week mode.
            params.put("requestVisitDetailScheduleStatisticsDate", sdf.format(WUtils.getDayZeroClockSecond(time) * 1000L));

        }

        @Override
        public void setPlanStatistic(PlanStatistic planStatistic) {
            // The new statistic also drives the calendar highlight, so the month view is redrawn.
            super.setPlanStatistic(planStatistic);
            PlanVisitActivity.this.planStatistic = planStatistic;
            mMonthWeekView.updateMonthView();
        }

        @Override
        public void refreshAll() {
            super.refreshAll();
            // After refreshing, the highlight is cleared until a new statistic arrives through
            // setPlanStatistic.
            PlanVisitActivity.this.planStatistic = null;
            mMonthWeekView.updateMonthView();
        }

        @Override
        public void launchPlanSearchActivity() {
            Bundle bundle = new Bundle();
            // The search page gets the current HTTP values and the search URL under both "code"
            // and "url", plus the view type.
            ActivityValueTransfer.addAllHttpMapValue(bundle, ((BaseUserMultiLevelActivity) mActivity).buildHttpValues());
            bundle.putString("code", mSearchUrl);
            bundle.putString("url", mSearchUrl);
            bundle.putInt("plan_type", WUtils.getViewType(mActivity));
            SystemUtils.launchActivityForResult(mActivity, PlanSearchActivity.class, bundle,
                    mRequestCodeSearch);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A search result holds either a client or a user. A client starts a nearest-schedule
            // request that carries the client as an extra parameter; a user opens that user's plan
            // level directly and applies its edit flag.
            if (requestCode == mRequestCodeSearch) {
                if (resultCode == Activity.RESULT_OK) {
                    DataContext dataContext = WUtils.getReturnDataContext(data);
                    PlanSearchActivity.Client2 client = dataContext.getItem(PlanSearchActivity.Client2.class);
                    if (client != null) {//点击的是客户
                        HashMap<String, String> params = new HashMap<>();
                        params.put("clienteleId", client.getId());
                        params.put("followerUserId", client.uid);
                        ((BaseUserMultiLevelActivity) mActivity).pushEvent("/api/visit-detail-schedule/find-nearest-schedule", params, client);
                    } else {
                        com.garbenor.waiqing.ui.a.plan.PlanSearchActivity.User user = dataContext.getItem(com.garbenor.waiqing.ui.a.plan.PlanSearchActivity.User.class);
                        if (user != null) {//点击的是用户
                            addPlanVisitLevel(user.getId(), user.name, true);
                            checkEdit(user.is_edit);
                        }
                    }
                }
            }
        }

        @Override
        public void onActivityEventEnd(Event event) {
            // On success, the client passed with the request is read back and the first return
            // value is used as a time in milliseconds. The client's user level is opened, the
            // client is marked to be located, and the calendar moves to that time.
            if (event.isSuccess() && event.isEventCode("/api/visit-detail-schedule/find-nearest-schedule")) {
                PlanSearchActivity.Client2 client = event.findParam(PlanSearchActivity.Client2.class);
                long t = (Long) event.getReturnParamAtIndex(0);
                addPlanVisitLevel(client.uid, client.user_name, true);
                mLocateClientId = client.getId();
                checkEdit(client.is_edit);
                mMonthWeekView.setCurrentTime(t);
            }
        }

        @Override
        protected ContentStatusViewProvider.NoResultViewProvider getNoResultViewProvider () {
            return null;
        }
    }
}
