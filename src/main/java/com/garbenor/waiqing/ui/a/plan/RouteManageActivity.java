/*
 * Lists routes in a pull-to-refresh list whose rows swipe open to show a delete button.
 * onCreateAdapter wraps the route adapter in a SwipAdapterWrapper, and this activity, as the
 * wrapper's layout updater, wires each row's delete view and stores the row's Route in its tag.
 * onClick reads that tag. A tap on the user label opens that user's route list, and a tap on
 * delete closes the open rows, asks for confirmation and pushes "/Patrol/RouteDel" with the route
 * id.
 */
package com.garbenor.waiqing.ui.a.plan;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.SwipAdapterWrapper;
import com.garbenor.waiqing.ui.a.dialog.PositveButtonDialogClickListener;
import com.garbenor.waiqing.ui.common_module.R;

public class RouteManageActivity extends PullToRefreshTabButtonActivity
	implements View.OnClickListener,SwipAdapterWrapper.SwipeLayoutUpdater{
	
	private RouteItemAdapterActivityPlugin.RouteAdapter mAdapter;
	private SwipAdapterWrapper mSwipAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mAdapter is assigned only in onCreateAdapter, so this relies on that having run inside
		// super.onCreate, or else the plugin receives null.
		registerPlugin(new RouteItemAdapterActivityPlugin(mAdapter));
		View v = findViewById(R.id.xscreen_view);
		if(v != null){
			// The background is set only when the layout contains this view.
			v.setBackgroundColor(Color.parseColor("#EDEDED"));
		}
		mEventManager.registerEventRunner("/Patrol/RouteDel", new DeleteRouteRunner());
	}
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mAddBackButton = true;
		baseAttribute.mTitleTextStringId = R.string.plan_route_manage;
	}
	@Override
	public ListAdapter onCreateAdapter() {
		// Assigning mAdapter inline keeps both fields on the same adapter, while the list itself
		// shows the wrapper.
		mSwipAdapter = new SwipAdapterWrapper(mAdapter = new RouteItemAdapterActivityPlugin.RouteAdapter(this))
						.setSwipLayoutId(R.layout.swip_delete)
						.setSwipeLayoutUpdater(this);
		return mSwipAdapter;
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tvUser){
			// The Route is expected in the view's tag, and a view with no tag is ignored.
			final Route r = (Route) v.getTag();
			if(r != null){
				Bundle b = new Bundle();
				ActivityValueTransfer.addContinueTransValue(b, "uid", r.uid);
				ActivityValueTransfer.addContinueTransValue(b, "uname", r.user_name);
				SystemUtils.launchActivity(this, UserRouteListActivity.class, b);
			}
		}else if(v.getId() == R.id.tvDelete){
			final Route r = (Route) v.getTag();
			if(r != null){
				// Swiped-open rows are closed before the confirmation dialog appears.
				mSwipAdapter.closeAllItems();
				PlanUtils.showDeleteRouteDialog(this, new PositveButtonDialogClickListener(){
					@Override
					public void onPositiveButtonClicked(DialogInterface dialog) {
						pushEvent("/Patrol/RouteDel", new Object[]{r.getId()});
					}});
			}
		}
	}
	
	@Override
	public void onInitSwipeLayout(SwipAdapterWrapper wrapper, View contentView) {
		// The listener is attached once per created swipe layout, while the tag is refreshed in
		// onUpdateSwipeLayout each time a row is bound.
		contentView.findViewById(R.id.tvDelete).setOnClickListener(this);
	}
	@Override
	public void onUpdateSwipeLayout(SwipAdapterWrapper wrapper, View contentView,
			Object item) {
		Route r = (Route) item;
		View v = contentView.findViewById(R.id.tvDelete);
		v.setTag(item);
		// Routes that cannot be deleted get no delete button at all.
		v.setVisibility(r.canDelete() ? View.VISIBLE : View.GONE);
	}
}
