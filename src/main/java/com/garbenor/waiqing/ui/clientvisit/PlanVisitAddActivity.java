package com.garbenor.waiqing.ui.clientvisit;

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

import org.json.JSONObject;

/**
 * The visit plan add screen: the day (the "time" extra, milliseconds, else today) and the planned
 * clients (chosen in the plan's client chooser, with a remark per client), for the user of the "uid"
 * extra (else the logged-in user). With a "plan_id" extra it modifies that plan (PlanVisitModifyPlan),
 * else it adds one (PlanVisitAddPlan); the day goes as start_time in seconds, the remarks as
 * "remarks" (a JSON object by client id). The "cli_id" extra (a DataContext, the remarks in its
 * values) is the row's value to start from.
 */
public class PlanVisitAddActivity extends FillActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mReadDraft = false;
		super.onCreate(savedInstanceState);
		getFillSubmitButtonInterface().setText(R.string.save);
		ClientVisitURL url = ClientVisitUtils.getUrlProvider(WUtils.getFunId(this));
		mEventManager.registerEventRunner(url.PlanVisitAddPlan, new SimpleRunner(url.PlanVisitAddPlan));
		mEventManager.registerEventRunner(url.PlanVisitModifyPlan, new SimpleRunner(url.PlanVisitModifyPlan));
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
		new SimpleFieldsItem("start_time", R.string.time)
			.setLaunchProvider(new ChooseTimeInfoItemLaunchProvider(DateFormatUtils.getBarsYMd(), false))
			.setHttpProvider(new FillActivity.SimpleFillDataContextHttpValueProvider("start_time"))
			.setDataContext(new DataContext(String.valueOf(day), DateFormatUtils.format(day, DateFormatUtils.getBarsYMd())))
			.addToBuild(this);
		new SimpleFieldsItem("cli_id", R.string.customer)
			.setLaunchProvider(new FillActivity.LaunchActivityInfoItemLaunchProvider(SelectClientActivity.class){
				@Override
				public void onInterceptLaunchIntent(FillActivity activity, Intent launchIntent) {
					// the chooser starts from the clients chosen, as it answered them (its list)
					DataContext dc = activity.getDataContext("cli_id");
					launchIntent.putExtra("data", dc == null ? null : dc.object);
					launchIntent.putExtra(SelectClientActivity.Extra_Remarks, dc == null ? null : dc.<HashMap<String, String>>getValue(SelectClientActivity.Extra_Remarks));
				}
			})
			.setHttpProvider(new FillActivity.SimpleFillDataContextHttpValueProvider("cli_id"))
			.setDataContext((DataContext) getIntent().getSerializableExtra("cli_id"))
			.addToBuild(this);
	}
	
	@Override
	protected void submit() {
		ClientVisitURL url = ClientVisitUtils.getUrlProvider(WUtils.getFunId(this));
		HashMap<String, String> values = buildHttpValuesByFillProvider();
		String uid = getIntent().getStringExtra("uid");
		values.put("uid", TextUtils.isEmpty(uid) ? IMKernel.getLocalUser() : uid);
		// each client's remark, as the client chooser answers them (by client id)
		DataContext clients = getDataContext("cli_id");
		HashMap<String, String> remarks = clients == null ? null : clients.<HashMap<String, String>>getValue(SelectClientActivity.Extra_Remarks);
		if(remarks != null){
			values.put(SelectClientActivity.Extra_Remarks, new JSONObject(remarks).toString());
		}
		if(isModifyPlan()){
			values.put("plan_id", getIntent().getStringExtra("plan_id"));
			pushEventSuccessFinish(url.PlanVisitModifyPlan, R.string.toast_modify_success, values);
		}else{
			pushEventSuccessFinish(url.PlanVisitAddPlan, R.string.toast_add_success, values);
		}
	}
}
