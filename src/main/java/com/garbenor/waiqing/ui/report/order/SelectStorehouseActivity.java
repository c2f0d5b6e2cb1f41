/*
 * Lists the warehouses from /report/warehouse and returns the one tapped as a "result" DataContext
 * holding its id and name, then closes. The runner is registered in onCreate before startRefresh,
 * and each pull-down refresh pushes the same event. The warehouse passed in as the "data" extra is
 * drawn in a different text colour.
 */
package com.garbenor.waiqing.ui.report.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshActivity;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.model.IdAndName;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import org.json.JSONObject;

/**
 * Picks the warehouse an order is sent from (/report/warehouse); the choice goes back as the
 * "result" DataContext (id and name), the one chosen before (the "data" extra) is marked.
 */
public class SelectStorehouseActivity extends SimplePullToRefreshActivity<SelectStorehouseActivity.Warehouse>{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner("/report/warehouse", new SimpleGetListRunner<Warehouse>("/report/warehouse", Warehouse.class));
		startRefresh();
	}
	
	@Override
	protected void onInitAttribute(BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = getString(R.string.report_order_storehouse);
		ba.mAddBackButton = true;
	}
	
	@Override
	public void onPullDownToRefresh() {
		pushEventRefresh("/report/warehouse");
	}

	@Override
	protected SetBaseAdapter<Warehouse> onCreateSetAdapter() {
		// The earlier choice is read once, when the adapter is made. A missing extra means no row
		// is marked.
		final DataContext chosen = (DataContext)getIntent().getSerializableExtra("data");
		return new SetBaseAdapter<Warehouse>() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Warehouse w = (Warehouse)getItem(position);
				// A new padded TextView is made for each row and convertView is not reused.
				TextView tv = new TextView(parent.getContext());
				int pad = WUtils.dipToPixel(15);
				tv.setPadding(pad, pad, pad, pad);
				// A row is marked only when its id equals the id of the earlier choice.
				tv.setTextColor(chosen != null && w.getId().equals(chosen.getId()) ? 0xff3e8ff0 : 0xff333333);
				tv.setText(w.getName());
				return tv;
			}
		};
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object item, View view) {
		super.onItemClick(parent, item, view);
		// Only Warehouse items end the screen. Any other clicked object leaves it open.
		if(item instanceof Warehouse){
			Warehouse w = (Warehouse)item;
			Intent data = new Intent();
			data.putExtra("result", new DataContext(w.getId(), w.getName()));
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	/**
	 * A warehouse: its id and name.
	 */
	public static class Warehouse extends IdAndName{
		
		private static final long serialVersionUID = 1L;

		public Warehouse(JSONObject jo) {
			super(jo);
		}
	}
}
