/*
 * Provides a form for creating or editing a patrol route: a name field, a multi-level chooser for
 * the executor, and a client list that is given the executor field's "uid" key. onCreate relabels
 * the submit button as save and registers a plugin keyed on "route_id". In edit mode it also adds
 * a delete tab. It then registers runners for the save and delete events. submit sends the built
 * form values on "/Patrol/AltRoute". The nested plugin configures the executor chooser: it loads
 * organisation levels from "/Patrol/Branch" as PlanOrgItem, adds type "2" to its requests and
 * shows a route count for each person.
 */
package com.garbenor.waiqing.ui.a.plan;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.garbenor.common.pulltorefresh.PullToRefreshPlugin;
import com.garbenor.core.ActivityPlugin;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.XUIProvider;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.activity.choose.SimpleMultiLevelChooseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.model.BaseUser;
import com.garbenor.waiqing.ui.HttpParamActivityPlugin;
import com.garbenor.waiqing.ui.ModifyIdProviderHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.dialog.PositveButtonDialogClickListener;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.adapter.BaseUserAdapter;
import com.garbenor.waiqing.activity.BaseUserMultiLevelActivity;
import com.garbenor.waiqing.activity.MultiChooseUserAdapter;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

public class AddRouteActivity extends FillActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getFillSubmitButtonInterface().setText(R.string.save);
		
		registerPlugin(new ModifyIdProviderHttpParamActivityPlugin("route_id").setJustUseDetail(false));
		
		// The layout may lack this view, so the background is only set when it is found.
		View view = findViewById(R.id.xscreen_view);
		if(view != null){
			view.setBackgroundColor(getResources().getColor(R.color.bg_color));
		}
		
		// The delete tab exists only in edit mode, where the route being edited arrives as the
		// "data" intent extra.
		if(isModify()){
			mTabButtonAdapter.addItem(R.string.plan_deleteroute, R.drawable.tab2_btn_del, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The route is read again from the intent at click time rather than captured
					// from the lookup below.
					final Route r = (Route) getIntent().getSerializableExtra("data");
					PlanUtils.showDeleteRouteDialog(AddRouteActivity.this, new PositveButtonDialogClickListener() {
						
						@Override
						public void onPositiveButtonClicked(DialogInterface dialog) {
							// Confirming sends the route's id on the delete event, with the
							// delete-success message.
							pushEventSuccessFinish("/Patrol/RouteDel",  R.string.toast_delete_success, r.getId());
						}
					});
				}
			});
			// The tab is added first and hidden afterwards, so it stays visible when the extra is
			// missing or the route allows deletion.
			Route r = (Route) getIntent().getSerializableExtra("data");
			if(r != null){
				if(!r.canDelete()){
					mTabButtonAdapter.hideItem(R.string.plan_deleteroute);
				}
			}
		}
		
		// Both runners go on this activity's event manager; the save event uses a generic runner
		// keyed by its own code.
		mEventManager.registerEventRunner("/Patrol/AltRoute", new SimpleRunner("/Patrol/AltRoute"));
		mEventManager.registerEventRunner("/Patrol/RouteDel", new DeleteRouteRunner());
	}

	@Override
	protected void onInitAttribute(BaseAttribute attribute) {
		super.onInitAttribute(attribute);
		attribute.mActivityLayoutId = R.layout.activity_simple_pulltorefresh;
		// The same screen serves both modes, so only the title differs.
		attribute.mTitleTextStringId = isModify() ? R.string.plan_editeroute : R.string.plan_newroute;
		attribute.mAddBackButton = true;
	}

	@Override
	protected PullToRefreshPlugin<BaseActivity> onCreatePullToRefreshPlugin() {
		return XUIProvider.getInstance().createPullToRefreshPlugin();
	}
	
	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.FillVersion2;
	}
	
	@Override
	protected void onAddFieldsItem() {
		super.onAddFieldsItem();
		// Fields are added after the base class's own, in this order.
		new RouteNameFieldsItem("name").addToBuild(this);
		Bundle b = new Bundle();
		// The chooser launched by the executor field gets ChooseRouteUserActivityPlugin attached
		// through this bundle.
		ActivityValueTransfer.addPluginClassName(b, ChooseRouteUserActivityPlugin.class);
		new ChoosePlanPeopleFields("uid",b)
			.setLaunchClass(SimpleMultiLevelChooseActivity.class)
			.setName(R.string.plan_excutor)
			.setValuesDataContextCreator(new RoutePeopleValueDataContextCreator())
			.addToBuild(this);
		
		// The "uid" argument ties the client list to the executor chosen above.
		new ChoosePlanClientFields("client", "uid")
			.setEmptyTip(R.string.plan_addclientinroute)
			.setName(R.string.plan_clientroute)
			.setValuesDataContextCreator(new RouteClientValueDataContextCreator())
			.addToBuild(this);
	}
	
	@Override
	protected void submit() {
		// The success message depends on the mode, and the request body comes from the fill
		// providers.
		pushEventSuccessFinish("/Patrol/AltRoute", isModify() ? R.string.toast_modify_success : R.string.toast_add_success, buildHttpValuesByFillProvider());
	}
	
	static class ChooseRouteUserActivityPlugin extends ActivityPlugin<BaseUserMultiLevelActivity> implements
		BaseUserMultiLevelActivity.BaseUserAdapterCreatePlugin,
		SimpleMultiLevelChooseActivity.SimpleMultiLevelChoosePlugin,
		BaseUserMultiLevelActivity.LevelDataEventCodePlugin,
		HttpParamActivityPlugin{
		
		@Override
		protected void onAttachActivity(BaseUserMultiLevelActivity activity) {
			super.onAttachActivity(activity);
			// The runner is registered on the global event manager under the same code that
			// getLevelDataEventCode returns, so the two strings must stay equal.
			AndroidEventManager.getInstance().registerEventRunner(getLevelDataEventCode(), new BaseUserMultiLevelActivity.SimpleMultiLevelHttpRunner("/Patrol/Branch", PlanOrgItem.class));
		}

		@Override
		public Class<?> getItemClass() {
			return PlanOrgItem.class;
		}
		
		@Override
		public BaseUserAdapter onCreateBaseUserAdapter() {
			return new RouteUserAdapter(mActivity);
		}

		@Override
		public String getLevelDataEventCode() {
			return "/Patrol/Branch";
		}
		
		@Override
		public void onAddHttpParam(HashMap<String, String> map) {
			// Every request built through this plugin carries type "2".
			map.put("type", "2");
		}

		private class RouteUserAdapter extends MultiChooseUserAdapter{

			public RouteUserAdapter(BaseUserMultiLevelActivity activity) {
				super(activity);
			}
			
			@Override
			protected void onUpdateView(View view, BaseUserAdapter.ViewHolder holder,
					BaseUser user) {
				super.onUpdateView(view, holder, user);
				// Departments show no info line. Any other entry is cast to PlanOrgItem, the item
				// class this plugin declares for the level data.
				if(user.isDept()){
					holder.mTextViewInfo.setVisibility(View.GONE);
				}else{
					holder.mTextViewInfo.setVisibility(View.VISIBLE);
					PlanOrgItem item = (PlanOrgItem) user;
					// A count of 0 shows the "no route" text; a count of 3 is formatted into
					// plan_route_num as 3.
					if(item.plan_num == 0){
						holder.mTextViewInfo.setText(R.string.plan_no_route);
					}else{
						holder.mTextViewInfo.setText(WUtils.getString(R.string.plan_route_num, item.plan_num));
					}
				}
			}
		}
	}
}
