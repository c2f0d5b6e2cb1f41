package com.garbenor.waiqing.ui.approval;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.core.BaseActivity;
import com.garbenor.waiqing.URLUtils;
import com.garbenor.waiqing.function.FunUtils;
import com.garbenor.waiqing.ui.SimpleHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.pulltorefresh.SearchActivityPlugin;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_core.R;

/**
 * The search of an approval function's requests (opened from the search row of its list with the
 * "title" and the function's "fun_id"): the typed words are searched at URLUtils.ApprovalSearch
 * (with the fun id) and a request found opens the function's detail.
 */
public class ApprovalSearchActivity extends PullToRefreshActivity {

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.search_title_activity;
		String title = getIntent().getStringExtra("title");
		if(!TextUtils.isEmpty(title)){
			ba.mTitleText = title;
		}
	}

	@Override
	protected void onInitPullToRefreshPlugin() {
		super.onInitPullToRefreshPlugin();
		setNoResultTextId(R.string.search_no_result);
		registerPlugin(new SimpleHttpParamActivityPlugin("fun_id", WUtils.getFunId(this)));
		registerPlugin(new SearchActivityPlugin<ApplyItem>(new SearchActivityPlugin.SearchProvider<ApplyItem>() {
			@Override
			public SetBaseAdapter<ApplyItem> onCreateSetAdapter(boolean history) {
				return new ApprovalSetAdapter<ApplyItem>();
			}

			@Override
			public String getUrl() {
				return URLUtils.ApprovalSearch;
			}

			@Override
			public String getHistoryTable() {
				return null;
			}
		}, ApplyItem.class));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		if(item instanceof ApplyItem){
			FunUtils.launchDetailActivity(this, WUtils.getFunId(this), ((ApplyItem) item).getId());
		}
	}

	@Override
	public ListAdapter onCreateAdapter() {
		return null;
	}
}
