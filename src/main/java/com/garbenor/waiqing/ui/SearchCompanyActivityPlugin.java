/*
 * Sets up a company search screen on a pull-to-refresh activity. On attach it binds the search
 * field and button, turns off manual refresh, and registers helper plugins that add HTTP
 * parameters. It also registers a runner for the "/clientele/search" event, which the
 * pull-to-refresh plugin fires with parameters gathered from those plugins. The runner posts them
 * with a paging offset and returns the results to the list adapter. The search button starts a new
 * search through the same plugin.
 */
package com.garbenor.waiqing.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.HttpPageParam;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.clientmanage.CompanyHttpParamActivityPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class SearchCompanyActivityPlugin extends ActivityPlugin<PullToRefreshActivity> implements View.OnClickListener {

	@ViewInject(idString = "etSearch")
	EditText mEtSearch;
	@ViewInject(idString = "btnSearch")
	TextView mBtnSearch;
	private SimplePullToRefreshPlugin mSimplePlugin;
	private SetBaseAdapter<?> mAdapter;
	
	

	public SearchCompanyActivityPlugin(SetBaseAdapter<?> adapter) {
		mAdapter = adapter;
	}

	@Override
	protected void onAttachActivity(PullToRefreshActivity activity) {
		super.onAttachActivity(activity);
		activity.disableRefresh();
		// Injection has to happen before the fields are touched below; until it runs, mEtSearch
		// and mBtnSearch are null.
		FinalActivity.initInjectedView(this, activity.getWindow().getDecorView());
		mEtSearch.setHint(WUtils.getString(R.string.search_client));
		activity.registerPlugin(new SearchBarTitleActivityPlugin());
		activity.registerPlugin(new EditTextHttpParamActivityPlugin(mEtSearch));
		mBtnSearch.setOnClickListener(this);
		// The same code string is passed to setLoadEventCode below, which links list loads to this
		// runner.
		AndroidEventManager.getInstance().registerEventRunner("/clientele/search", new SearchRunner());
		mActivity.registerPlugin(new CompanyHttpParamActivityPlugin());
		// mSimplePlugin is only set here, so onClick depends on the plugin having been attached
		// first.
		mActivity.registerPlugin(mSimplePlugin = new SimplePullToRefreshPlugin(mActivity.getPullToRefreshPlugin(), mAdapter)
				.setLoadEventCode("/clientele/search").setSearchEditText(mEtSearch)
				.setLoadEventParamProvider(new HttpParamActivityPluginLoadEventParamProvider(activity)));

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSearch) {
			mSimplePlugin.startSearch();
		}
	}

	private static class SearchRunner extends XHttpRunner {

		@Override
		public void onEventRun(Event event) throws Exception {
			RequestParams params = new RequestParams(event.findParam(HashMap.class));
			addOffset(params, event);
			JSONObject jo = doPost(event, "/clientele/search", params);
			// Return params are appended in this order: offset, has-more flag, parsed Company
			// list, then page info.
			event.addReturnParam(jo.getString("offset"));
			event.addReturnParam(jo.getBoolean("hasmore"));
			event.addReturnParam(JsonParseUtils.parseArrays(jo, "list", Company.class));
			event.addReturnParam(new HttpPageParam(jo));
			event.setSuccess(true);
		}
	}
}
