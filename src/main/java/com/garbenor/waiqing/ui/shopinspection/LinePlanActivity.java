/*
 * Map screen of a day's store visit plan. The date bar picks the day, PlanMapActivityPlugin loads
 * /Patrol/PlanList and plots the clients, and tapping a client's mark opens the store inspection
 * fill screen for that client. When a client has no known inspection flow,
 * ShopInspectionFlowActivity is shown first, and onActivityResult resumes the launch with the
 * chosen flow. A successful /Patrol/Sign event or a date change reloads the plan.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.ToastManager;
import com.garbenor.core.XApplication;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.DateUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.map.XMapActivity;
import com.garbenor.waiqing.ui.InputHttpValueActivityPlugin;
import com.garbenor.waiqing.ui.a.plan.PlanClientProtocol;
import com.garbenor.waiqing.ui.a.plan.PlanMapActivityPlugin;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.PatrolParams;
import com.garbenor.waiqing.utils.ChooseYMDDateBar;
import com.garbenor.waiqing.utils.ChooseYMDateBar;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

public class LinePlanActivity extends XMapActivity 
									implements View.OnClickListener,PlanMapActivityPlugin.OnMarkBtnClickListener,ChooseYMDateBar.OnChooseDateListener{
	
	/**
	 * Request code of the flow picker; results with other codes are ignored here.
	 */
	private static final int RequestCode_Flow = 1110;
	
	protected ChooseYMDateBar mChooseDateBar;
	/**
	 * Client waiting for a flow choice; it is set before the picker opens and cleared once the
	 * choice is used.
	 */
	private ShopInspectionClient mCurrentShopInspectionClient; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The time is in milliseconds, since updateTitle divides it by 1000 for formatting;
		// without a "time" extra the plan opens on the current time.
		long time = getIntent().getLongExtra("time", XApplication.getFixSystemTime());
		
		mChooseDateBar = new ChooseYMDDateBar()
			.setIsHttpKeyStartEnd(true)
			.setIsLimit(false)
			.setChooseTime(time)
			.create(this, getTabButtonAdapter(), this);
		
		registerPlugin(new InputHttpValueActivityPlugin());
		registerPlugin(new PlanMapActivityPlugin()
				.setOnMarkBtnClickListener(this)
				.setPlanListEventCode("/Patrol/PlanList"));
		addAndManageEventListener("/Patrol/Sign");
		
		updateTitle(time);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mActivityLayoutId = R.layout.plan_activity_map;
	}

	/**
	 * uid is stored both as an extra, which a status-2 fill launch reads, and through
	 * ActivityValueTransfer as an HTTP value.
	 */
	public static Bundle buildLaunchBundle(long time,String uid){
		Bundle bundle = new Bundle();
		bundle.putLong("time", time);
		bundle.putString("uid", uid);
		ActivityValueTransfer.addHttpMapValue(bundle, "uid", uid);
		return bundle;
	}

	@Override
	public void onMarkBtnClicked(PlanClientProtocol cp) {
		launchShopInspectionFillActivitySign((ShopInspectionClient) cp);
	}
	
	/**
	 * Picks the flow id in order: the client's patrol_setting_id, then remember_patrol_setting_id,
	 * then the picker. For example, patrol_setting_id 0 and remember_patrol_setting_id 7 launch
	 * with "7"; with both 0 the picker opens. A set_count of zero or less only shows a toast.
	 */
	public void launchShopInspectionFillActivitySign(ShopInspectionClient client){
		if(client.set_count <= 0){
			ToastManager.getInstance().show(R.string.shopinspection_flow_0);
			return;
		}
		
		if(client.patrol_setting_id > 0){
			launchShopInspectionFillActivitySign(client,
					String.valueOf(client.patrol_setting_id));
		}else if(client.remember_patrol_setting_id > 0){
			launchShopInspectionFillActivitySign(client,
					String.valueOf(client.remember_patrol_setting_id));
		}else{
			showShopInspectionFlowDialog(client);
		}
	}
	
	public void showShopInspectionFlowDialog(ShopInspectionClient client){
		mCurrentShopInspectionClient = client;
		SystemUtils.launchIDActivityForResult(this, 
				ShopInspectionFlowActivity.class, client.cli_id, RequestCode_Flow);
	}
	
	/**
	 * Only statuses 2 and 1 launch anything. Status 2 builds the bundle from the client's id, the
	 * chosen time in seconds and the uid extra. Status 1 builds it from PatrolParams for the
	 * chosen day and the local user, and marks it as a sign launch. An empty patrolSettingId is
	 * not added to the bundle.
	 */
	public void launchShopInspectionFillActivitySign(ShopInspectionClient client,
			String patrolSettingId){
		if(2 == client.getStatus()){
			Bundle bundle = ShopInspectionUtils.buildFillBundle(client.getId(),
					mChooseDateBar.getChooseTime() / 1000l, 
					client.getClientId(), getIntent().getStringExtra("uid"));
			ShopInspectionUtils.buildFillPlanType(bundle, client.getPlanType());
			if(!TextUtils.isEmpty(patrolSettingId)){
				bundle.putString("patrol_setting_id", patrolSettingId);
			}
			
			SystemUtils.launchActivity(this, ShopInspectionFillActivity.class, bundle);
		}else if(1 == client.getStatus()){
			PatrolParams pp = buildPatrolParams(client);
			Bundle bundle = ShopInspectionUtils.buildFillBundle(pp.patrol_cli_id,
					pp.day_time, pp.cli_id, IMKernel.getLocalUser());
			ShopInspectionUtils.setLaunchSignExtra(bundle);
			ShopInspectionUtils.setLaunchSignExtra(bundle);
			if(!TextUtils.isEmpty(patrolSettingId)){
				bundle.putString("patrol_setting_id", patrolSettingId);
			}
			SystemUtils.launchActivity(this, ShopInspectionFillActivity.class, bundle);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == RequestCode_Flow){
			if(resultCode == Activity.RESULT_OK){
				// The picker returns a DataContext whose id is the chosen flow's id.
				DataContext flow = (DataContext) data.getSerializableExtra("result");
				if(flow != null && mCurrentShopInspectionClient != null){
					launchShopInspectionFillActivitySign(
							mCurrentShopInspectionClient, flow.getId());
					mCurrentShopInspectionClient = null;
				}
			}
		}
	}
	
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if(event.isEventCode("/Patrol/Sign")){
			if(event.isSuccess()){
				PlanMapActivityPlugin.refresh(this);
			}
		}
	}
	
	protected PatrolParams buildPatrolParams(PlanClientProtocol cp){
		// The day start is passed in seconds; createStorePlanParams scales it back to milliseconds
		// before normalising it.
		return ((ShopInspectionClient)cp).createPatrolParams(
				WUtils.getDayZeroClockSecond(mChooseDateBar.getChooseTime()));
	}

	@Override
	public void onDateChanged(long time) {
		updateTitle(time);
		PlanMapActivityPlugin.refresh(this);
	}
	
	public void updateTitle(long time){
		// Today's plan is titled with the today string; other days show month and day, with the
		// time converted to seconds for DateFormatUtils.
		if(DateUtils.isDateDayEqual(time, XApplication.getFixSystemTime())){
			String today = getString(R.string.today);
			mTextViewTitle.setText(today + getString(R.string.visit_route_title));
		}else{
			mTextViewTitle.setText(DateFormatUtils.format(time / 1000l, 
					DateFormatUtils.getMd()) + getString(R.string.visit_route_title));
		}
	}

	@Override
	public float getDefaultZoom() {
		return 18f;
	}
}
