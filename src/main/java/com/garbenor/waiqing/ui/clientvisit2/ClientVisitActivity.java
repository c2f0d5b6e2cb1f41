/*
 * Shows a pull-to-refresh list of client visit records and routes taps to the matching record list
 * or web page. onCreate registers a list-loading runner under a URL code chosen by the function
 * id, and onGetLoadEventCode returns that same code so the base list activity loads through it.
 * onInitPullToRefreshPlugin adds adapter wrappers and a filter plugin picked from the intent
 * extras, plus a find button when there is no parent activity. ClientVisitAdapter draws each row
 * and tags its views with the row's ClientVisit2, which onClick reads back to decide where to go.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Listener;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.activity.fun.ListItemActivity;
import com.garbenor.waiqing.activity.fun.SimpleItemAdapter;
import com.garbenor.waiqing.adapter.GraySeperatorAdapterWrapper;
import com.garbenor.waiqing.ui.InputHttpValueActivityPlugin;
import com.garbenor.waiqing.ui.SimpleHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.common_modules.UserListItemActivityPlugin;
import com.garbenor.waiqing.ui.a.filteritem.FindActivityBundleInitShower;
import com.garbenor.waiqing.ui.a.filteritem.FindStyle;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitURL;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitUtils;
import com.garbenor.waiqing.ui.clientvisit2.entity.ClientVisit2;
import com.garbenor.waiqing.ui.clientvisit2.http.ClientVisitGetListRunner;
import com.garbenor.waiqing.ui.clientvisit2.plugin.BottomViewPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.web.XWebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ClientVisitActivity extends ListItemActivity<ClientVisit2>{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empties the tab button adapter set up by the base class.
        this.getTabButtonAdapter().clear();
        // The URL set depends on the function id in the intent, and onGetLoadEventCode derives the
        // same ClientVisitList code, so this runner serves the list load.
        ClientVisitURL url = ClientVisitUtils.getUrlProvider(WUtils.getFunId(this));
        AndroidEventManager.getInstance().registerEventRunner(url.ClientVisitList, new ClientVisitGetListRunner(url.ClientVisitList));

        // The bottom button bar is added only inside a parent activity; a standalone instance gets
        // a find button in onInitPullToRefreshPlugin instead.
        if(getParent() != null){
            List<BottomViewPlugin.ButtonInfo> infoList = new ArrayList<>();
            infoList.add(new BottomViewPlugin.ButtonInfo(getString(R.string.visit_temp), R.drawable.gen_but_add));
            BottomViewPlugin bottomViewPlugin = new BottomViewPlugin(infoList);
            // Button clicks come back to onClick, which recognises this button by its ButtonInfo
            // name.
            bottomViewPlugin.setListener(this);
            registerPlugin(bottomViewPlugin);
        }
    }


    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
        super.onInitAttribute(baseAttribute);
        baseAttribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
    }

    @Override
    protected CharSequence onBuildNoResultText() {
        return getString(com.garbenor.waiqing_core.R.string.no_result_prefix) + getString(R.string.clientvisit_record);
    }

    @Override
    protected void onInitPullToRefreshPlugin() {
        super.onInitPullToRefreshPlugin();
        // The draft and set adapters are wrapped the same way, so both lists get a gray top
        // separator.
        registerPlugin(new DraftAdapterWrapPlugin(){

            @Override
            public BaseAdapter onWrapDraftAdapter(BaseAdapter adapter) {
                return new GraySeperatorAdapterWrapper(adapter).setHandleContentView(false)
                        .setTopGray(true);
            }
            
        });
        registerPlugin(new SetAdapterWrapPlugin(){

            @Override
            public BaseAdapter onWrapSetAdapter(BaseAdapter adapter) {
                return new GraySeperatorAdapterWrapper(adapter).setHandleContentView(false)
                        .setTopGray(true);
            }
            
        });
        registerPlugin(new InputHttpValueActivityPlugin());

        // uid wins: when both extras are present, only the follower filter is registered. With
        // cli_id alone the list is filtered by clienteleId and titled with cli_name; with neither,
        // no filter plugin is added.
        String uid = getIntent().getStringExtra("uid");
        String clientId = getIntent().getStringExtra("cli_id");
        if(!TextUtils.isEmpty(uid)){
            registerPlugin(new UserListItemActivityPlugin<ClientVisitActivity>(uid).setmHttpKey("followerUserId"));
        }else if(!TextUtils.isEmpty(clientId)){
            registerPlugin(new SimpleHttpParamActivityPlugin("clienteleId",clientId));
            getTextViewTitle().setText(getIntent().getStringExtra("cli_name"));
        }

        // The find callback sets from_user on each bundle the finder builds, and the same flag is
        // set on this activity's own intent.
        if (getParent() == null){
            FindStyle findStyle = getFunctionConfiguration().getFindStyle();
            FindActivityBundleInitShower fabis = new FindActivityBundleInitShower(findStyle.getFindActivityShower(this),new Listener<Bundle>() {
                @Override
                public void onListenCallback(Bundle b) {
                    b.putBoolean("from_user", true);
                }
            });

            findStyle.addListActivityFindButton(getBaseScreen(),fabis);
            getIntent().putExtra("from_user", true);
        }
        
    }

    /**
     * Must stay in step with the registration in onCreate; both resolve the provider from the same
     * function id.
     */
    @Override
    public String onGetLoadEventCode() {
        return ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).ClientVisitList;
    }

    @Override
    protected SetBaseAdapter<ClientVisit2> onCreateSetAdapter() {
        return new ClientVisitAdapter();
    }

    /**
     * Three kinds of view arrive here: a row's ll_top area tagged with its ClientVisit2, the row
     * itself holding the item under the tvName tag key, and anything else, such as the bottom
     * button.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_top) {
            ClientVisit2 info = (ClientVisit2) v.getTag();
            // Cold visits list their history by follower and process type, other visits by client;
            // both start from the current HTTP filter values.
            if (info.visitProcessType.equals("COLD_VISIT")) {
                HashMap<String, String> map = buildHttpValues();
                map.put("followerUserId", info.followerUserId);
                map.put("processType", "COLD_VISIT");
                ShopInspectionRecordClientActivity.lunchActivityForCold(this, info.historicalColdVisitTimes, map);
            } else {
                HashMap<String, String> map = buildHttpValues();
                map.put("clienteleId", info.clienteleId);
                ShopInspectionRecordClientActivity.lunchActivity(this, info.clienteleId, info.clienteleName, map);
            }
        } else {
            if (v.getTag(R.id.tvName) != null) {
                final ClientVisit2 info = (ClientVisit2) v.getTag(R.id.tvName);
                // MISSED opens the miss detail by schedule id. FINISHED opens a detail page
                // awaiting result code 100, keyed by actual visit id for simple or cold visits and
                // by client and schedule id otherwise; a finished SIMPLE_VISIT with actualVisitId
                // 42 opens /visit/detail/42.
                if (info.visitStatus.equals("MISSED")) {
                    XWebViewActivity.launch(this, String.format("/visit/miss/detail/%s", info.visitDetailScheduleId));
                } else {
                    if (info.visitStatus.equals("FINISHED")) {
                        if (info.visitProcessType.equals("SIMPLE_VISIT") || info.visitProcessType.equals("COLD_VISIT")) {

                            XWebViewActivity.launchForResult(this,
                                    String.format("/visit/detail/%s", info.actualVisitId), 100);
                        } else {

                            XWebViewActivity.launchForResult(this,
                                    String.format("/visit/detail/%s/%s", info.clienteleId, info.visitDetailScheduleId),
                                    100);
                        }
                    } else {
                        // Another user's unfinished visit opens its detail page with no result
                        // expected; the local user's own visit opens the visit page for client and
                        // schedule with result code 100.
                        if (!IMKernel.isLocalUser(info.followerUserId)) {

                            XWebViewActivity.launch(this, String.format("/visit/detail/%s", info.actualVisitId));
                        } else {

                            XWebViewActivity.launchForResult(this,
                                    String.format("/visit/%s/%s", info.clienteleId, info.visitDetailScheduleId), 100);
                        }
                    }
                }
            } else {
                // The base handler runs first; the temporary visit button is then matched by
                // comparing names.
                super.onClick(v);
                if (v.getTag() != null && v.getTag() instanceof BottomViewPlugin.ButtonInfo
                        && ((BottomViewPlugin.ButtonInfo) v.getTag()).name.equals(getString(R.string.visit_temp))) {
                    XWebViewActivity.launch(this, "/visit");
                }
            }
        }
    }

    @Override
    protected String getAddText() {
        return null;
    }

    @Override
    public boolean isListCustomFields() {
        return true;
    }

    /**
     * Builds each row from a ClientVisit2: name, flag, visit count, a submitter line and an
     * optional block of sign-in, sign-out, distance and order texts.
     */
    protected class ClientVisitAdapter extends SimpleItemAdapter<ClientVisit2>{
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ClientVisit2 item = (ClientVisit2) getItem(position);
            ClientViewHolder holder;
            if (convertView == null) {
                convertView = WUtils.inflate(parent.getContext(), R.layout.clientvisit_two_adapter,
                        null);
                holder = new ClientViewHolder();
                FinalActivity.initInjectedView(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ClientViewHolder) convertView.getTag();
            }
            holder.tvName.setText(item.getClientName());
              holder.tvFlag.setText(item.getFlag());
            // Cold visit counts leave out the visit word, so 3 renders as 共3次.
            if (item.visitProcessType.equals("COLD_VISIT")) {
                holder.tvNum.setText(String.format("共%s次", item.getVisitNums()));
            }else{
                holder.tvNum.setText(String.format("共%s%s次", WUtils.getString(R.string.visit), item.getVisitNums()));
            }
            SpannableStringBuilder cs = new SpannableStringBuilder();
            StringBuilder submitLine = new StringBuilder(item.followerUserName).append("-")
                    .append(item.followerUserDepartmentName);
            boolean isN = false;

            // arrivalTime must contain a space; only its second space-separated part is shown
            // after 签到. The submit time is createTime for missed visits and arrivalTime otherwise.
            if (!TextUtils.isEmpty(item.arrivalTime)) {
                isN = true;
                cs.append(String.format("签到 %s ~ ", item.arrivalTime.split(" ")[1]));
                if (item.isMissed()) {
                    submitLine.append(String.format("   %s", item.createTime)).append(getString(R.string.submit));
                }else{
                    submitLine.append(String.format("   %s", item.arrivalTime)).append(getString(R.string.submit));
                }
            } else {
                // Without an arrival, the submit time falls back to the simple report time, then
                // to createTime for missed visits; otherwise no time is added.
                if (!TextUtils.isEmpty(item.simpleVisitReportDateTime)) {
                    submitLine.append(String.format("   %s", item.simpleVisitReportDateTime))
                            .append(getString(R.string.submit));
                } else {
                    if (item.isMissed() && !TextUtils.isEmpty(item.createTime)) {
                        submitLine.append(String.format("   %s", item.createTime)).append(getString(R.string.submit));
                    }
                }
            }

            if (!TextUtils.isEmpty(item.simpleVisitSummary)) {

                submitLine.append("\n\r").append(WUtils.getString(R.string.clientvisit_summary)).append(":")
                        .append(item.simpleVisitSummary);
            }
            holder.tvSubmitInfo.setText(submitLine);

            // appendCRLF records whether a distance text was written, so the order text starts a
            // new line only after one.
            boolean appendCRLF = false;
            if (!TextUtils.isEmpty(item.departureTime)) {
                isN = true;
                cs.append(String.format("签退 %s(用时 %s 分钟)", item.departureTime, item.stayDuration));
            } else {
                // 未签退 is three characters, so the span over the last three characters colors
                // exactly that word.
                if (!TextUtils.isEmpty(item.arrivalTime)) {
                    isN = true;
                    cs.append("未签退");
                    cs.setSpan(
                            new ForegroundColorSpan(0xffda674c),
                            cs.length() - 3,
                            cs.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            if (isN) {
                cs.append("\n");
            }

            // A distance shows only when it is non-empty and flagged as exceeded; it is parsed as
            // a double with two decimals, so 3.14159 becomes 3.14m.
            if (!TextUtils.isEmpty(item.arrivalDistance) && item.arrivalSignInisDistanceExceeded) {
                appendCRLF = true;
                cs.append(String.format("签到偏差 %.2fm  ", Double.parseDouble(item.arrivalDistance)));
            }
            if (!TextUtils.isEmpty(item.departureDistance) && item.departureSignOutIsDistanceExceeded) {
                appendCRLF = true;
                cs.append(String.format("签退偏差 %.2fm", Double.parseDouble(item.departureDistance)));
            }
            if (item.orderNumbers > 0) {
                if (appendCRLF) {
                    cs.append("\n");
                }
                cs.append(String.format("订单 %s 个，订单金额 %s元", item.orderNumbers, item.orderAmount));
            }
            // An empty block hides both the summary and its divider line.
            holder.tvSummary_line.setVisibility(cs.length() > 0 ? View.VISIBLE : View.GONE);
            holder.tvSummary.setVisibility(cs.length() > 0 ? View.VISIBLE : View.GONE);
            holder.tvSummary.setText(cs);
            convertView.setOnClickListener(ClientVisitActivity.this);
            View result = convertView.findViewById(R.id.ll_top);
            result.setOnClickListener(ClientVisitActivity.this);
            // Stored under a key because the plain tag already holds the holder.
            convertView.setTag(R.id.tvName, item);
            result.setTag(item);
            holder.tvName.forceLayout();
            return convertView;
        }
    }
    /**
     * Fields are bound by FinalActivity.initInjectedView from each annotation's idString, so the
     * names must match ids in clientvisit_two_adapter.
     */
    private static class ClientViewHolder {
        @ViewInject(idString = "tvName")
        public TextView tvName;
        @ViewInject(idString = "tvNum")
        public TextView tvNum;
        @ViewInject(idString = "tvSubmitInfo")
        public TextView tvSubmitInfo;
        @ViewInject(idString = "tvSummary_line")
        public View tvSummary_line;
        @ViewInject(idString = "tvFlag")
        public TextView tvFlag;
        @ViewInject(idString = "tvSummary")
        public TextView tvSummary;
    }

}
