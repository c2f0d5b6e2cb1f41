/*
 * Inspection flow screen that, once an item is chosen, marks its result OK, forwards to the fill
 * screen with the patrol client, day and user it was launched with, and closes. buildBundle makes
 * the launching bundle, and onCreate reads those extras before super.onCreate so they are set
 * during the base setup.
 */
package com.garbenor.waiqing.ui.shopinspection;

import android.os.Bundle;
import android.text.TextUtils;

import com.garbenor.core.NameObject;
import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.utils.BundleBuilder;

public class ShopInspectionSwitchFlowActivity extends ShopInspectionFlowActivity{
	public String pat_cli_id;
	public long day_time;
	public String uid;
	/**
	 * cliId is stored under both id and cli_id, planName under cli_name, and planCliId under
	 * pat_cli_id.
	 */
	public  static Bundle buildBundle(String cliId,String planCliId,long day_time,String uid,String planName){
		return new BundleBuilder()
		.putString("id", cliId)
		.putString("cli_id", cliId)
		.putString("cli_name", planName)
		.putString("pat_cli_id", planCliId)
		.putString("uid", uid)
		.putLong("day_time", day_time)
		.build();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		pat_cli_id = getIntent().getStringExtra("pat_cli_id");
		// A missing day_time defaults to the current fixed system time in seconds.
		day_time = getIntent().getLongExtra("day_time", XApplication.getFixSystemTime()/1000);
		uid = getIntent().getStringExtra("uid");
		super.onCreate(savedInstanceState);

		
	}
	@Override
	protected void setChooseResult(NameObject nameObject) {
		setResult(RESULT_OK);
		// pat_cli_id fills the first argument of buildFillBundle, where the record lists pass a
		// record id; cli_id is then written again explicitly.
		final Bundle b = ShopInspectionUtils.buildFillBundle(pat_cli_id,day_time,this.cli_id,uid);
		b.putString("cli_id", this.cli_id);
		b.putString("cli_name", getIntent().getStringExtra("cli_name"));
		b.putSerializable("client_dc", 
				getIntent().getSerializableExtra("client_dc"));
		ActivityValueTransfer.copyContinueTransValue(b, getIntent());//继续传递Activity数据
		
		String patrolSettingId = nameObject.getId();
		// patrol_setting_id is added only when the chosen item has a non-empty id.
		if(!TextUtils.isEmpty(patrolSettingId)){
			b.putString("patrol_setting_id", patrolSettingId);
		}
		SystemUtils.launchActivity(this, ShopInspectionFillActivity.class,b);
		// Finishing after the launch keeps this chooser out of the back stack.
		finish();
	}
}
