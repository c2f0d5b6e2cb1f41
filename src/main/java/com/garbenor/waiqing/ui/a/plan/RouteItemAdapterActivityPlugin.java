/*
 * Puts a route list on a pull-to-refresh screen. On attach it registers a GET-list runner for
 * /Patrol/RouteList that yields Route objects. It also registers a load plugin that pushes that
 * event with the screen's HTTP values and fills the given RouteAdapter. Finishing a
 * /Patrol/AltRoute or /Patrol/RouteDel event refreshes the list through the pull-to-refresh
 * plugin. Tapping a Route row opens RouteDetailActivity with the route's id, and the adapter's
 * user label sends its clicks to the listener the adapter was built with.
 */
package com.garbenor.waiqing.ui.a.plan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.common.pulltorefresh.OnItemClickPlugin;
import com.garbenor.common.pulltorefresh.PullToRefreshActivity;
import com.garbenor.common.pulltorefresh.RefreshActivityEventHandler;
import com.garbenor.common.pulltorefresh.SimplePullToRefreshPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ui.HttpParamActivityPluginLoadEventParamProvider;
import com.garbenor.waiqing.ui.InputHttpValueActivityPlugin;
import com.garbenor.waiqing.ui.SimpleViewHolder;
import com.garbenor.waiqing.ui.common_module.R;

/**
 * A list of routes (/Patrol/RouteList, with the screen's request values and the values it was
 * launched with): refreshed after a route is saved or deleted; a route opens its detail.
 */
public class RouteItemAdapterActivityPlugin extends ActivityPlugin<PullToRefreshActivity> implements OnItemClickPlugin{
	
	/**
	 * The instance passed in by the caller; the SimplePullToRefreshPlugin registered on attach
	 * fills it.
	 */
	private final RouteAdapter mAdapter;
	
	public RouteItemAdapterActivityPlugin(RouteAdapter adapter){
		mAdapter = adapter;
	}
	
	@Override
	protected void onAttachActivity(PullToRefreshActivity activity) {
		super.onAttachActivity(activity);
		activity.setNoResultTextId(R.string.plan_no_route);
		// The runner goes on the app-wide event manager under the same code the load plugin pushes
		// below, so the two strings must stay equal.
		com.garbenor.core.AndroidEventManager.getInstance().registerEventRunner("/Patrol/RouteList", new SimpleGetListRunner("/Patrol/RouteList", Route.class));
		activity.registerPlugin(new InputHttpValueActivityPlugin());
		// One handler serves both events and refreshes through the activity's pull-to-refresh
		// plugin.
		RefreshActivityEventHandler refresh = new RefreshActivityEventHandler(activity.getPullToRefreshPlugin());
		activity.registerActivityEventHandlerEx("/Patrol/AltRoute", refresh);
		activity.registerActivityEventHandlerEx("/Patrol/RouteDel", refresh);
		activity.registerPlugin(new SimplePullToRefreshPlugin(activity.getPullToRefreshPlugin(), mAdapter)
				.setLoadEventCode("/Patrol/RouteList")
				.setLoadEventParamProvider(new HttpParamActivityPluginLoadEventParamProvider(activity)));
	}
	
	@Override
	public boolean onItemClicked(AdapterView<?> parent, Object item, View view) {
		// Anything that is not a Route is reported as not handled.
		if(item instanceof Route){
			SystemUtils.launchIDActivity(mActivity, RouteDetailActivity.class, ((Route) item).getId());
			return true;
		}
		return false;
	}
	
	/**
	 * A route's row: its name (with the leader's mark), its number of clients and its user, whose
	 * clicks (R.id.tvUser, the route as the tag) go to the listener.
	 */
	public static class RouteAdapter extends SetBaseAdapter<Route>{
		
		private final View.OnClickListener mListener;
		
		public RouteAdapter(View.OnClickListener listener){
			mListener = listener;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The listener is set only when a row view is first inflated. Recycled views keep it,
			// and the tag set below tells the listener which route the row shows now.
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.plan_adapter_route_manage);
				SimpleViewHolder.get(convertView).findView(R.id.tvUser).setOnClickListener(mListener);
			}
			Route route = (Route) getItem(position);
			SimpleViewHolder holder = SimpleViewHolder.get(convertView);
			PlanUtils.setRouteName((TextView) holder.findView(R.id.tvName), route);
			// The info text is a string resource formatted with the route's client count.
			holder.setText(R.id.tvInfo, R.string.plan_total_client, route.cli_num);
			TextView tvUser = (TextView) holder.findView(R.id.tvUser);
			tvUser.setText(route.user_name);
			tvUser.setTag(route);
			return convertView;
		}
	}
}
