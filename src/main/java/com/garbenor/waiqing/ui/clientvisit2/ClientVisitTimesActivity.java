/*
 * Lists the rows returned by the visit-times request and opens a client's inspection records on
 * tap. onCreate registers a list runner for the VisitTimes URL chosen by the current fun id; it
 * parses the "data" array into IdAndName rows and sets the title. onCreateAdapter wires
 * pull-to-refresh to push that same code, with parameters from the activity's input HTTP values. A
 * tap on a row launches ShopInspectionRecordClientActivity with the row's id as clienteleId and a
 * "time-all" context under the "time" key.
 */
package com.garbenor.waiqing.ui.clientvisit2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.HttpParamActivityPluginLoadEventParamProvider;
import com.garbenor.waiqing.ui.InputHttpValueActivityPlugin;
import com.garbenor.waiqing.ui.SimpleRefreshActivityPlugin;
import com.garbenor.waiqing.ui.clientmanage.analysis.TemplateFindActivityPlugin;
import com.garbenor.waiqing.ui.clientvisit.ClientVisitUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

public class ClientVisitTimesActivity extends PullToRefreshActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WUtils.initBottomTabUI(this);
		registerPlugin(new TemplateFindActivityPlugin());
		registerPlugin(new SimpleRefreshActivityPlugin(mPullToRefreshPlugin));
		// The runner is keyed by the URL string itself. The load event code set in onCreateAdapter
		// must stay equal to this key, or the refresh finds no runner.
		mEventManager.registerEventRunner(
				ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).VisitTimes, 
				new SimpleGetListRunner(ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).VisitTimes, IdAndName.class)
						.setUseJsonStreamer().jsonListKey("data"));
		// times comes from the input HTTP values. If they are null or lack "times", the default
		// title is formatted with "0".
		HashMap<String, String> httpValues = ActivityValueTransfer.getInputHttpMapValue(this);
		String times = httpValues != null ? httpValues.get("times") : null;
		if (TextUtils.isEmpty(times)) {
			times = "0";
		}
		// A non-empty "title" extra replaces the generated title entirely.
		String title = getIntent().getStringExtra("title");
		if (TextUtils.isEmpty(title)) {
			mTextViewTitle.setText(getString(R.string.clientvisit_times_title,
					getString(R.string.this_month), times));
		} else {
			mTextViewTitle.setText(title);
		}
		// Built from the final title text, so the no-result message matches whichever title was
		// chosen.
		setNoResultText(getString(R.string.no_result_prefix) + mTextViewTitle.getText());
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		ItemAdapter adapter = new ItemAdapter();
		// Load parameters come from HttpParamActivityPluginLoadEventParamProvider on this
		// activity, registered next to the input-value plugin.
		registerPlugin(new InputHttpValueActivityPlugin());
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, adapter).setLoadEventCode(
				ClientVisitUtils.getUrlProvider(WUtils.getFunId(this)).VisitTimes)
				.setLoadEventParamProvider(new HttpParamActivityPluginLoadEventParamProvider(this)));
		return adapter;
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		// Only IdAndName rows navigate; any other item gets just the base click handling.
		if (item instanceof IdAndName) {
			IdAndName data = (IdAndName) item;
			try {
				HashMap<String, String> map=new HashMap<String, String>();
				map.put("clienteleId", data.id);
				HashMap<String, DataContext> maps=new HashMap<String, DataContext>();
				DataContext dc = new DataContext("time-all").setStartAndEndTime(0, 0);
				maps.put("time", dc);
				ShopInspectionRecordClientActivity.lunchActivity(this, data.id, data.name, map,maps);
			} catch (Exception e) {
				try {
					e.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reuses convertView when given one and shows only each row's name.
	 */
	private static class ItemAdapter extends SetBaseAdapter<IdAndName>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.clientvisit_adapter_times);
			}
			IdAndName item = (IdAndName) getItem(position);
			((TextView)convertView.findViewById(R.id.tvName)).setText(item.name);
			return convertView;
		}
		
	}
}
