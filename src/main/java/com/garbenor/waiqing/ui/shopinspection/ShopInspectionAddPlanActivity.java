package com.garbenor.waiqing.ui.shopinspection;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.XApplication;
import com.garbenor.core.http.impl.SimpleRunner;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.ChooseTimeInfoItemLaunchProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.plan.client.SelectClientActivity;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.utils.DateFormatUtils;
import com.garbenor.waiqing.utils.WUtils;

import java.util.HashMap;

/**
 * The shop inspection plan add screen (the plan list's add and edit tabs, the function card's add
 * plan button): the day (the "time" extra, milliseconds, else today), the stores to inspect
 * (chosen in the plan's client chooser), for the user of the "uid" extra (else the
 * logged-in user). With a "plan_id" extra it modifies that plan (/Patrol/EditPlan), else it adds
 * one (/Patrol/AddPlan); the day goes as day_time in seconds. The "cli_id" extra
 * (a DataContext) is the stores' row value to start from.
 */
public class ShopInspectionAddPlanActivity extends FillActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mReadDraft = false;
		super.onCreate(savedInstanceState);
		getFillSubmitButtonInterface().setText(R.string.save);
		mEventManager.registerEventRunner("/Patrol/AddPlan", new SimpleRunner("/Patrol/AddPlan"));
		mEventManager.registerEventRunner("/Patrol/EditPlan", new SimpleRunner("/Patrol/EditPlan"));
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = isModifyPlan() ? R.string.edit : R.string.visit_plan_add;
		ba.mAddBackButton = true;
	}
	
	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.FillVersion2;
	}
	
	private boolean isModifyPlan(){
		return !TextUtils.isEmpty(getIntent().getStringExtra("plan_id"));
	}
	
	@Override
	protected void onAddFieldsItem() {
		super.onAddFieldsItem();
		long time = getIntent().getLongExtra("time", XApplication.getFixSystemTime());
		long day = WUtils.getDayZeroClockSecond(time);
		new SimpleFieldsItem("day_time", R.string.time)
			.setLaunchProvider(new ChooseTimeInfoItemLaunchProvider(DateFormatUtils.getBarsYMd(), false))
			.setHttpProvider(new FillActivity.SimpleFillDataContextHttpValueProvider("day_time"))
			.setDataContext(new DataContext(String.valueOf(day), DateFormatUtils.format(day, DateFormatUtils.getBarsYMd())))
			.addToBuild(this);
		new SimpleFieldsItem("cli_id", R.string.customer)
			.setLaunchProvider(new FillActivity.LaunchActivityInfoItemLaunchProvider(SelectClientActivity.class){
				@Override
				public void onInterceptLaunchIntent(FillActivity activity, Intent launchIntent) {
					// the chooser starts from the clients chosen, as it answered them (its list)
					DataContext dc = activity.getDataContext("cli_id");
					launchIntent.putExtra("data", dc == null ? null : dc.object);
				}
			})
			.setHttpProvider(new FillActivity.SimpleFillDataContextHttpValueProvider("cli_id"))
			.setDataContext((DataContext) getIntent().getSerializableExtra("cli_id"))
			.addToBuild(this);
	}
	
	@Override
	protected void submit() {
		HashMap<String, String> values = buildHttpValuesByFillProvider();
		String uid = getIntent().getStringExtra("uid");
		values.put("uid", TextUtils.isEmpty(uid) ? IMKernel.getLocalUser() : uid);
		if(isModifyPlan()){
			values.put("plan_id", getIntent().getStringExtra("plan_id"));
			pushEventSuccessFinish("/Patrol/EditPlan", R.string.toast_modify_success, values);
		}else{
			pushEventSuccessFinish("/Patrol/AddPlan", R.string.toast_add_success, values);
		}
	}
}
