/*
 * Shows a sectioned list of phone setting checks and fetches document links for those settings
 * from the server. onCreateAdapter builds a SectionAdapter from a tip row plus location, app and
 * battery groups, each filled from the shared SetItemProvider and added only when it has items.
 * onCreate then requests /loc/phoneSet/getAndroidAuthUrl with the provider's system code. When the
 * result arrives, onEventRunEnd hands the list to every SetAdapter section so rows can show their
 * setting link. onResume re-binds the list so each row's status is checked again.
 */
package com.garbenor.waiqing.tools;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.tools.itemprovider.SetItemProvider;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;
import java.util.List;

/**
 * 根据系统进行对应的后台检测，和进行对应帮助说明界面
 */
public class CheckSetHelperActivity extends PullToRefreshActivity {

    /**
     * Assigned in onCreateAdapter and dereferenced in onEventRunEnd, so it must exist before the
     * link request finishes.
     */
    SectionAdapter sectionAdapter;

    private SetItemProvider setItemProvider = SetItemProvider.obtainProvider();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disableRefresh();
        addTextButtonInTitleRight(R.string.tools_set_other);
        getRefreshView().setBackgroundColor(0xFFF5F5F5);

        // The runner is registered under the same event code that pushEvent uses below, with
        // AndroidAuthUrl passed as the element class.
        AndroidEventManager.getInstance().registerEventRunner("/loc/phoneSet/getAndroidAuthUrl", new SimpleGetListRunner("/loc/phoneSet/getAndroidAuthUrl",AndroidAuthUrl.class));
        HashMap<String, Object> params = new HashMap<>();
        // The only request parameter is system_code, taken from the provider.
        params.put("system_code", setItemProvider.getSystemCode());
        pushEvent("/loc/phoneSet/getAndroidAuthUrl", params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-binding rows makes SetAdapter.getView call each item's checkSetOk again, so the
        // statuses reflect the current settings; the update is posted 300 ms later.
        postDelayed(() -> getPullToRefreshPlugin().getEndlessAdapter().notifyDataSetChanged(), 300);
    }

    @Override
    public void onEventRunEnd(Event event) {
        super.onEventRunEnd(event);
        if (event.isEventCode("/loc/phoneSet/getAndroidAuthUrl")) {
            if (event.isSuccess()) {
                List<AndroidAuthUrl> list = event.findReturnParam(List.class);
                // Only SetAdapter sections receive the list; the tip and group header sections
                // fail the instanceof test and are skipped.
                sectionAdapter.getAllSectionAdapter().forEach(adapter -> {
                    if (adapter instanceof SetAdapter) {
                        ((SetAdapter) adapter).setAndroidAuthUrl(list);
                    }
                });
            } else {
                // A failed link request closes the screen instead of showing the list without
                // links.
                finish();
            }
        }
    }

    @Override
    public ListAdapter onCreateAdapter() {
        sectionAdapter = new SectionAdapter();
        sectionAdapter.addSection(new SetTipAdapter());
        SetAdapter locationSet = loadLocationSet();
        // A group header and its set are added together only when the set has items. For example,
        // with no app items the list is tip, location header, location items, battery header,
        // battery items.
        if (locationSet.getCount() > 0) {
            sectionAdapter.addSection(new GroupTipAdapter(getString(R.string.tools_set_for_location)));
            sectionAdapter.addSection(locationSet);
        }
        SetAdapter appSet = loadAppSet();
        if (appSet.getCount() > 0) {
            sectionAdapter.addSection(new GroupTipAdapter(getString(R.string.tools_set_for_app)));
            sectionAdapter.addSection(appSet);
        }
        SetAdapter batterySet = loadBatterySet();
        if (batterySet.getCount() > 0) {
            sectionAdapter.addSection(new GroupTipAdapter(getString(R.string.tools_set_for_battery)));
            sectionAdapter.addSection(batterySet);
        }
        return sectionAdapter;
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
        ba.mTitleTextStringId = R.string.tools_set;
    }

    @Override
    protected void onTitleRightButtonClicked(View v) {
        SystemUtils.launchActivity(this, CheckQuestionActivity.class);
    }

    /**
     * 系统定位设置探测
     */
    public SetAdapter loadLocationSet() {
        SetAdapter adapter = new SetAdapter();
        adapter.addAll(setItemProvider.locationSetItems());
        return adapter;
    }

    /**
     * 系统应用设置探测
     */
    public SetAdapter loadAppSet() {
        SetAdapter adapter = new SetAdapter();
        adapter.addAll(setItemProvider.appSetItems());
        return adapter;
    }

    /**
     * 系统省电设置探测
     */
    public SetAdapter loadBatterySet() {
        SetAdapter adapter = new SetAdapter();
        adapter.addAll(setItemProvider.batterySetItems());

        return adapter;
    }


    /**
     * Header row for one group, showing the name given to its constructor.
     */
    private static class GroupTipAdapter extends HideableAdapter {

        private String name;

        public GroupTipAdapter(String name) {
            this.name = name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Text and style are applied only when a new TextView is created; a passed-in
            // convertView is returned as is.
            if (convertView == null) {
                TextView tv = new TextView(parent.getContext());
                convertView = tv;
                int padding = SystemUtils.dipToPixel(parent.getContext(), 10);
                tv.setText(name);
                tv.setTextColor(0xFF666666);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                // With padding of 10 dp, the row gets 10 dp on the left, right and bottom and 20
                // dp on top, which separates the groups.
                tv.setPadding(padding, padding * 2, padding, padding);
            }
            return convertView;
        }
    }

    /**
     * Single tip row shown first in the list.
     */
    private static class SetTipAdapter extends HideableAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                TextView tv = new TextView(parent.getContext());
                convertView = tv;
                int padding = SystemUtils.dipToPixel(parent.getContext(), 10);
                tv.setText(R.string.tools_set_tip);
                tv.setTextColor(0xFF1677FF);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tv.setBackgroundColor(0xFFD0E4FF);
                tv.setPadding(padding, padding, padding, padding);
            }
            return convertView;
        }
    }
}
