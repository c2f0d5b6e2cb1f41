/*
 * Dialog-styled list that lets the user pick an inspection flow for the client given by the "id"
 * extra. Rows come from /patrol/set/list, requested with the plugin HTTP values plus cli_id.
 * Tapping a row, or a result holding exactly one flow, ends the screen with RESULT_OK and a
 * DataContext under "result". The flow whose id equals the selected-flow extra is marked with an
 * icon.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.NameObject;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.NameAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;
import java.util.List;

public class ShopInspectionFlowActivity extends PullToRefreshActivity 
	implements SimplePullToRefreshPlugin.LoadEventParamProvider{

	public static final String EXTRA_SELECTED_FLOW_ID = "extra_selected_flow_id";
	
	String cli_id;
	public String selectedId;
	NameAdapter mNameAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate: only onCreateAdapter assigns mNameAdapter, which is already
		// passed to the plugin below. So the adapter is built during super.onCreate and needs
		// selectedId by then.
		cli_id = getIntent().getStringExtra("id");
		selectedId = getIntent().getStringExtra(EXTRA_SELECTED_FLOW_ID);
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme_Transparent);
		
		mEventManager.registerEventRunner("/patrol/set/list", 
				new SimpleGetListRunner("/patrol/set/list", ShopInspectionFlow.class));
		
		setNoResultTextId(R.string.shopinspection_flow_nodata);
		registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin, mNameAdapter)
			.setLoadEventCode("/patrol/set/list")
			.setLoadEventParamProvider(this));
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.shopinspection_flow_choose;
		ba.mActivityLayoutId = R.layout.list_dialog_activity;
	}


	@Override
	public ListAdapter onCreateAdapter() {
		mNameAdapter = new SelectNameAdapter().setSelectedId(selectedId);
		return mNameAdapter;
	}

	@Override
	public void onItemClick(AdapterView<?> l, Object item, View v) {
		super.onItemClick(l, item, v);
		if(item instanceof NameObject){
			setChooseResult((NameObject) item);
		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode("/patrol/set/list") && event.isSuccess()){
			@SuppressWarnings("unchecked")
			List<NameObject> list = (List<NameObject>) event.getReturnParamAtIndex(0);
			// A single flow leaves nothing to choose, so it is returned at once; zero or several
			// flows keep the list open.
			if(list.size() == 1){
				setChooseResult(list.get(0));
			}
		}
	}
	
	/**
	 * The DataContext holds the flow's id, its name and the flow itself; LinePlanActivity reads
	 * only its id.
	 */
	protected void setChooseResult(NameObject no){
		Intent data = new Intent();
		DataContext dc = new DataContext(no.getId(), no.getName());
		dc.setItem(no);
		data.putExtra("result", dc);
		setResult(Activity.RESULT_OK,data);
		finish();
	}

	@Override
	public Object buildLoadEventParam(SimplePullToRefreshPlugin plugin) {
		HashMap<String, String> hmValues = WUtils.buildHttpValuesByPlugin(this);
		hmValues.put("cli_id", this.cli_id);
		return hmValues;
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.dialog_dismiss);
	}
	
	/**
	 * Marks the selected row: the icon shows only where the row's id equals selectedId, so a null
	 * selectedId shows no icon.
	 */
	private static class SelectNameAdapter extends NameAdapter{
		
		private String selectedId;
		
		public SelectNameAdapter setSelectedId(String selectedId){
			this.selectedId = selectedId;
			return this;
		}
		
		public SelectNameAdapter() {
			super(R.layout.shopinspection_flow_adapter);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			ImageView iv = (ImageView) view.findViewById(R.id.icon);
			// Row views may be recycled, so visibility is set both ways on every call.
			iv.setVisibility(((NameObject)getItem(position)).getId().equals(selectedId) ? View.VISIBLE : View.GONE);
			return view;
		}
		
	}
}
