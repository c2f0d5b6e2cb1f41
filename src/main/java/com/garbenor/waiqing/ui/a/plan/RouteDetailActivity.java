/*
 * Shows one patrol route and lets the user delete or edit it. onCreate adds two tab buttons,
 * hidden at first, and registers runners for loading the route and for deleting it. Pulling down
 * loads "/Patrol/RouteInfo" for the route id from the intent, and each loaded Route then shows or
 * hides the buttons by its canEdit and canDelete flags. Delete asks for confirmation and then
 * pushes "/Patrol/RouteDel". Edit hands the loaded item to AddRouteActivity, and an
 * "/Patrol/AltRoute" event refreshes the screen through the pull-to-refresh plugin.
 */
package com.garbenor.waiqing.ui.a.plan;

import android.content.DialogInterface;
import android.os.Bundle;

import com.garbenor.common.SucuessFinishActivityEventHandler;
import com.garbenor.common.pulltorefresh.RefreshActivityEventHandler;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.activity.fun.DetailActivity;
import com.garbenor.waiqing.ui.a.dialog.PositveButtonDialogClickListener;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.tabbutton.TabButtonAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

public class RouteDetailActivity extends DetailActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setIsHideViewFirstLoad(true);
		mTabButtonAdapter.addItem(R.string.plan_deleteroute, R.drawable.tab_btn_delete);
		mTabButtonAdapter.addItem(R.string.edit, R.drawable.tab_btn_edit);
		// Both buttons stay hidden until route data arrives, because their visibility depends on
		// the loaded Route's permissions and onUpdateBaseItem sets it.
		mTabButtonAdapter.hideItem(R.string.plan_deleteroute);
		mTabButtonAdapter.hideItem(R.string.edit);
		
		mEventManager.registerEventRunner("/Patrol/RouteDel", new DeleteRouteRunner());
		// The route id is sent to the server under the HTTP key "route_id", and the response is
		// parsed as a Route.
		mEventManager.registerEventRunner("/Patrol/RouteInfo", new SimpleGetDetailRunner("/Patrol/RouteInfo", Route.class)
																				.setIdHttpKey("route_id"));
		
		registerActivityEventHandlerEx("/Patrol/RouteDel", new SucuessFinishActivityEventHandler());
		registerActivityEventHandlerEx("/Patrol/AltRoute", new RefreshActivityEventHandler(mPullToRefreshPlugin));
	}
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mAddBackButton = true;
		baseAttribute.mTitleTextStringId = R.string.plan_routedetail;
	}
	
	@Override
	protected void onAddFieldsItem() {
		super.onAddFieldsItem();
		new RouteNameFieldsItem("name").addToBuild(this);
		new ChoosePlanPeopleFields("uid",null)
										.setName(R.string.plan_excutor)
										.setValuesDataContextCreator(new RoutePeopleValueDataContextCreator())
										.addToBuild(this);
		new ChoosePlanClientFields("client","uid")
									.setName(R.string.plan_clientroute)
									.setValuesDataContextCreator(new RouteClientValueDataContextCreator())
									.addToBuild(this);
	}
	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.DetailVersion2;
	}
	
	@Override
	public void onPullDownToRefresh() {
		// The id comes from the intent's "id" extra, so whoever launches this screen must supply
		// it.
		pushEventRefresh("/Patrol/RouteInfo", new Object[]{getRouteId()});
	}
	
	@Override
	protected void onUpdateBaseItem(BaseItem baseItem) {
		super.onUpdateBaseItem(baseItem);
		// The cast holds because the RouteInfo runner is built with Route.class, so every item
		// loaded here is a Route.
		Route r = (Route) baseItem;
		if(r.canEdit()){
			mTabButtonAdapter.showItem(R.string.edit);
		}else{
			mTabButtonAdapter.hideItem(R.string.edit);
		}
		if(r.canDelete()){
			mTabButtonAdapter.showItem(R.string.plan_deleteroute);
		}else{
			mTabButtonAdapter.hideItem(R.string.plan_deleteroute);
		}
	}

	@Override
	protected void onTabButtonClicked(TabButtonAdapter.TabButtonInfo tabInfo) {
		super.onTabButtonClicked(tabInfo);
		// Tab ids are compared with the resolved label text of each string resource, which is also
		// what the buttons were added with.
		if(tabInfo.getId().equals(WUtils.getString(R.string.plan_deleteroute))){
			PlanUtils.showDeleteRouteDialog(this, new PositveButtonDialogClickListener(){
				@Override
				public void onPositiveButtonClicked(DialogInterface dialog) {
					// Runs only after the user confirms, and sends the same route id that the
					// refresh uses.
					pushEventSuccessFinish("/Patrol/RouteDel", 
							R.string.toast_delete_success, new Object[]{getRouteId()});
				}});
		}else if(tabInfo.getId().equals(WUtils.getString(R.string.edit))){
			Bundle b = new Bundle();
			// The whole loaded item goes to the edit screen as the serializable extra "data".
			b.putSerializable("data", getItem());
			SystemUtils.launchActivity(this, AddRouteActivity.class, b);
		}
	}
	/**
	 * Returns null when the launching intent carried no "id" extra.
	 */
	public String getRouteId(){
		return getIntent().getStringExtra("id");
	}
}
