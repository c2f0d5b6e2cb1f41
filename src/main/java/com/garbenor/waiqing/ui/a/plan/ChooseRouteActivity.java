/*
 * A pull-to-refresh list of routes that the user can multi-select. Routes chosen earlier arrive in
 * the "data" extra and start out selected. The list loads through the /Patrol/RouteList event,
 * with parameters taken from the HTTP-param plugins. Tapping a row's select icon toggles that
 * route, and tapping the row opens its details. The title OK button returns a copy of the
 * selection wrapped in a DataContext under "result". An /Patrol/AltRoute event refreshes the list,
 * and the tab button opens the add-route screen.
 */
package com.garbenor.waiqing.ui.a.plan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.RefreshActivityEventHandler;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.wrapper.GraySeperatorAutoTopAdapterWrapper;
import com.garbenor.waiqing.ui.HttpParamActivityPluginLoadEventParamProvider;
import com.garbenor.waiqing.ui.InputHttpValueActivityPlugin;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.common_module.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseRouteActivity extends PullToRefreshTabButtonActivity implements View.OnClickListener{

	/**
	 * Set in onCreateAdapter. onCreate uses it right after super.onCreate, so it relies on that
	 * call having run by then.
	 */
	private RouteAdapter mAdapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Clicks on this button arrive in onTitleRightButtonClicked.
        addTextButtonInTitleRight(R.string.ok);
        
        mAdapter.setMultiSelectMode();
        setNoResultTextId(R.string.plan_no_route);
        
        View screenView = findViewById(R.id.xscreen_view);
     	if(screenView != null){
     		screenView.setBackgroundColor(Color.parseColor("#EDEDED"));
     	}
        
        mTabButtonAdapter.addItem(R.string.plan_add_route, R.drawable.tab_btn_plus, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemUtils.launchActivity(ChooseRouteActivity.this, AddRouteActivity.class);
			}
		});
        
        @SuppressWarnings("unchecked")
		ArrayList<Route> routes = (ArrayList<Route>)getIntent().getSerializableExtra("data");
        if(routes != null){
        	mAdapter.addAllSelectItem(routes);
        }
        
        // The runner parses each list entry into a Route.
        mEventManager.registerEventRunner("/Patrol/RouteList", new SimpleGetListRunner("/Patrol/RouteList", Route.class));
        registerPlugin(new InputHttpValueActivityPlugin());
        // Refreshes the list through the pull-to-refresh plugin whenever /Patrol/AltRoute is
        // handled.
        registerActivityEventHandlerEx("/Patrol/AltRoute", new RefreshActivityEventHandler(mPullToRefreshPlugin));
        
        // Registered after the adapter and the list runner exist, because it loads
        // /Patrol/RouteList into mAdapter.
        registerPlugin(new SimplePullToRefreshPlugin(mPullToRefreshPlugin,mAdapter)
        		.setLoadEventCode("/Patrol/RouteList")
        		.setLoadEventParamProvider(new HttpParamActivityPluginLoadEventParamProvider(this)));
	}
	
	@Override
    protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
        super.onInitAttribute(baseAttribute);
        baseAttribute.mTitleTextStringId = R.string.plan_insert_route;
        baseAttribute.mAddBackButton = true;
    }
	
	@Override
	public ListAdapter onCreateAdapter() {
		mAdapter = new RouteAdapter();
		return new GraySeperatorAutoTopAdapterWrapper(mAdapter);
	}
	
	@Override
	protected void onTitleRightButtonClicked(View v) {
		super.onTitleRightButtonClicked(v);
		
		Intent data = new Intent();
		DataContext dataContext = new DataContext("");
		// Copies the selection into a new list, so the result does not share the adapter's
		// collection.
		dataContext.setItem((List<Route>) new ArrayList<Route>(mAdapter.getAllSelectItem()));
		data.putExtra("result",dataContext);
		
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, Object itemObj, View v) {
		super.onItemClick(parent, itemObj, v);
		// Rows that are not a Route, such as those the wrapper adapter adds, do nothing here.
		if(itemObj instanceof Route){
			SystemUtils.launchIDActivity(ChooseRouteActivity.this,
					RouteDetailActivity.class, ((Route)itemObj).getId());
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ivSelect){
			// The tag holds the route that getView bound to this icon.
			Route route = (Route)v.getTag();
			mAdapter.toggleSelectItem(route);
		}
	}
	
	/**
	 * Row adapter that tracks the selected routes. The click listener is attached only when a row
	 * is first inflated. The route tag is reset on every bind, so a recycled row toggles the route
	 * it currently shows.
	 */
	private class RouteAdapter extends SetBaseAdapter<Route>{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.plan_adapter_route);
				View ivSelect = SimpleViewHolder.get(convertView).findView(R.id.ivSelect);
				ivSelect.setOnClickListener(ChooseRouteActivity.this);
			}
			Route route = (Route) getItem(position);
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			TextView tvName = (TextView) holder.findView(R.id.tvName);
			PlanUtils.setRouteName(tvName,route);
			
			// Formats the route's cli_num into the plan_total_client string.
			holder.setText(R.id.tvInfo, R.string.plan_total_client,route.cli_num);
			
			View ivSelect = holder.findView(R.id.ivSelect);
			ivSelect.setSelected(isSelected(route));
			ivSelect.setTag(route);
			
			return convertView;
		}
	}
}
