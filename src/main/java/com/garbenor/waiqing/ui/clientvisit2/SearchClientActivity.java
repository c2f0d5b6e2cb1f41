/*
 * Runs a visited-client search that posts the typed name, the current fun_id and the values passed
 * in by the launching activity to a fixed endpoint. The reply's "data" object is parsed with
 * PlanSearchActivity's User2 and Client2 types from its "users" and "clienteles" arrays. The
 * pull-to-refresh plugin loads into the user adapter, and a status listener fills the client
 * adapter. Only the client adapter is placed in the list. Taps act only when the current function
 * has a list activity class: a client opens its inspection records, and a user launches that list
 * activity with the user's id and a formatted name.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.HideableAdapter;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.adapter.StickyHeader;
import com.garbenor.common.CheckNoResultItemObserver;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimpleAdapterEmptyChecker;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.function.FunctionConfiguration;
import com.garbenor.waiqing.function.FunctionManager;
import com.garbenor.waiqing.ui.ClearAdapterWhenTextEmptyTextWacher;
import com.garbenor.waiqing.ui.EditTextHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.HttpParamActivityPluginLoadEventParamProvider;
import com.garbenor.waiqing.ui.InputHttpValueActivityPlugin;
import com.garbenor.waiqing.ui.SearchBarTitleActivityPlugin;
import com.garbenor.waiqing.ui.SimpleHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.SimpleSetAdapterPullToRefreshStatusListener;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SearchClientActivity extends PullToRefreshActivity {

    private UserAdapter mUserAdapter;
    private ClientAdapter mClientAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableRefresh();

        // This code must match the load event code given to the pull-to-refresh plugin below, or
        // loads will not reach this runner.
        mEventManager.registerEventRunner("/index/search", new SimpleGetListRunner("/api/actual-visit/find-visited-clients-and-users", PlanSearchActivity.User2.class) {
            @Override
            public void request(RequestParams params, Event event) throws Exception {
                // The params go out as a JSON body.
                params.setUseJsonStreamer(true);
                // Copies every key-value pair passed in by the launching activity into the posted
                // params, on top of those the load event supplies.
                for (Map.Entry<String, String> entry : ActivityValueTransfer.getInputHttpMapValue(SearchClientActivity.this).entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                }
                event.setSuccess(onHandleReturnParam(event, doPost(event, mUrl, params)));
            }

            @Override
            protected boolean onHandleReturnParam(Event event,
                                                  JSONObject jobjReturn) throws Exception {
                // A reply without "data" throws out of request instead of producing an empty
                // result.
                return super.onHandleReturnParam(event, jobjReturn.getJSONObject("data"));
            }

        }.jsonListKey("users").addListItemClass("clienteles", PlanSearchActivity.Client2.class));

        findViewById(R.id.btnSearch).setVisibility(View.GONE);
        EditText et = (EditText) findViewById(R.id.etSearch);
        et.setHint(R.string.visit_plan_search_client_hint);
        setNoResultTextId(R.string.search_no_result);

        registerPlugin(new InputHttpValueActivityPlugin());
        registerPlugin(new EditTextHttpParamActivityPlugin(et).setHttpKey("name"));
        // Sends the current function id under "fun_id" with every search.
        registerPlugin(new SimpleHttpParamActivityPlugin("fun_id", WUtils.getFunId(this)));
        // Empties the client section when the search text is cleared.
        et.addTextChangedListener(new ClearAdapterWhenTextEmptyTextWacher(mClientAdapter));
        // Lets changes in the client list update the no-result state.
        mClientAdapter.registerItemObserver(new CheckNoResultItemObserver(mPullToRefreshPlugin));

        registerPlugin(new SearchBarTitleActivityPlugin());

        registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mUserAdapter)
                .setLoadEventCode("/index/search")
                .setSearchEditText(et)
                .setLoadEventParamProvider(new HttpParamActivityPluginLoadEventParamProvider(this)));
        // Fills mClientAdapter from each load, picking the list by index 1.
        mPullToRefreshPlugin.addPullToRefreshStatusListener(
                new SimpleSetAdapterPullToRefreshStatusListener(mClientAdapter, 1));

        // Emptiness is judged over both adapters, so clients alone are enough to count as a
        // result.
        mPullToRefreshPlugin.setAdapterEmptyChecker(new SimpleAdapterEmptyChecker(mUserAdapter)
                .addCheckAdapter(mClientAdapter));
    }

    @Override
    protected void onInitAttribute(BaseAttribute baseAttribute) {
        super.onInitAttribute(baseAttribute);
        baseAttribute.mActivityLayoutId = R.layout.search_title_activity;
    }

    @Override
    public ListAdapter onCreateAdapter() {
        SectionAdapter sa = new SectionAdapter();
        // The user adapter is created so onCreate can hand it to the pull-to-refresh plugin, but
        // only the client adapter becomes a list section, so the list shows clients only.
        mUserAdapter = new UserAdapter();
        mClientAdapter = new ClientAdapter();
        sa.addSection(mClientAdapter);
        return sa;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, Object item, View view) {
        super.onItemClick(parent, item, view);

        // Looks up the configuration for this screen's function id; when it has no list activity
        // class, taps do nothing past super.
        FunctionConfiguration fc = FunctionManager.getFunctionConfiguration(WUtils.getFunId(this));
        Class<?> cls = fc.getListActivityClass();
        if (cls != null) {
            if (item instanceof PlanSearchActivity.Client2) {
                PlanSearchActivity.Client2 c = (PlanSearchActivity.Client2) item;

                HashMap<String, String> map = new HashMap<>();
                // The client id is passed twice: as the record screen's id argument and as
                // "clienteleId" in its extra map.
                map.put("clienteleId", c.getId());
                ShopInspectionRecordClientActivity.lunchActivity(this, c.getId(),c.name, map);
            } else if (item instanceof PlanSearchActivity.User2) {
                PlanSearchActivity.User2 u = (PlanSearchActivity.User2) item;

                Bundle bundle = new Bundle();
                bundle.putString("uid", u.getId());
                // For a user named "B", uname is the clientvisit_history_user_record string
                // formatted with "B".
                bundle.putString("uname", WUtils.getString(R.string.clientvisit_history_user_record,u.name));
                // The same uid and uname pair is also stored through addContinueTransValue,
                // besides the plain bundle entries.
                ActivityValueTransfer.addContinueTransValue(bundle,"uid",u.getId());
                ActivityValueTransfer.addContinueTransValue(bundle,"uname", WUtils.getString(R.string.clientvisit_history_user_record,u.name));
                fc.launchActivity(this, cls, bundle);
            }
        }
    }

    /**
     * Recycles row views through a SimpleViewHolder kept in the view tag, and shows each user's
     * avatar and name.
     */
    private static class UserAdapter extends SetBaseAdapter<PlanSearchActivity.User2> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SimpleViewHolder svh = null;
            if (convertView == null) {
                convertView = SystemUtils.inflate(parent.getContext(), R.layout.planvisit_adapter_search_user);
                svh = new SimpleViewHolder(convertView);
                convertView.setTag(svh);
            } else {
                svh = (SimpleViewHolder) convertView.getTag();
            }
            final PlanSearchActivity.User2 u = (PlanSearchActivity.User2) getItem(position);
            svh.setUserAvatar(R.id.ivAvatar, u.getId());
            svh.setText(R.id.tvName, u.name);

            return convertView;
        }
    }

    /**
     * Unlike PlanSearchActivity's client rows, these always show the follower's name.
     */
    private static class ClientAdapter extends SetBaseAdapter<PlanSearchActivity.Client2> {

        public ClientAdapter() {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SimpleViewHolder svh = null;
            if (convertView == null) {
                convertView = SystemUtils.inflate(parent.getContext(), R.layout.planvisit_adapter_search_company);
                svh = new SimpleViewHolder(convertView);
                convertView.setTag(svh);
            } else {
                svh = (SimpleViewHolder) convertView.getTag();
            }
            PlanSearchActivity.Client2 c = (PlanSearchActivity.Client2) getItem(position);
            svh.setText(R.id.tvName, c.name);

            svh.setText(R.id.tvVisitPeople, c.user_name);
            return convertView;
        }
    }

    /**
     * A sticky section header showing one string resource in a plain TextView.
     */
    public static class HeadAdapter extends HideableAdapter implements StickyHeader {

        /**
         * String resource id of the header text.
         */
        private int mText;

        public HeadAdapter(int resId) {
            mText = resId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The view is styled and labelled only when first built; a passed-in view is returned
            // as is, with its existing text.
            if (convertView == null) {
                TextView tv = new TextView(parent.getContext());
                convertView = tv;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                SystemUtils.setTextColorResId(tv, R.color.gray);
                tv.setBackgroundResource(R.drawable.gen_table_category);
                // 15dp left padding and a 36dp minimum height, both converted to pixels here.
                SystemUtils.setPaddingLeft(convertView,WUtils.dipToPixel(15));
                tv.setMinimumHeight(WUtils.dipToPixel(36));
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setText(mText);
            }
            return convertView;
        }

        @Override
        public View getStickyHeaderView(View convertView, int position, int headerPosition, ViewGroup parent) {
            // The sticky copy is built by the same getView, so it looks like the inline header.
            return getView(headerPosition, convertView, parent);
        }

        @Override
        public boolean isItemViewTypeSticky(int viewType) {
            // Every view type of this adapter is treated as sticky.
            return true;
        }
    }
}
