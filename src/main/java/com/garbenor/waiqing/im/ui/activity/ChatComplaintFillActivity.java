/*
 * Complaint form for a chat target. It takes the report type and the target from the launching
 * intent, and shows three fields: a read-only target, up to nine photos, and a multi-line
 * explanation. It sends the form through the complaint edit action. The request also carries the
 * local user, the report type and the target's display name.
 */
package com.garbenor.waiqing.im.ui.activity;

import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.im.IMKernel;
import com.garbenor.waiqing.ActivityValueTransfer;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillActivityStyle;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.multiline.MultiLineEditFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing_core.R;

import java.util.HashMap;

public class ChatComplaintFillActivity extends FillActivity{
	
	public final static String Complaint_Action = "/complaint/record/edit";
	
	String report_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so the field is already set while the base class does its
		// setup.
		report_type = getIntent().getStringExtra("report_type");
		super.onCreate(savedInstanceState);
		
		setFillEventCode(Complaint_Action, null, "id");
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		baseAttribute.mTitleTextStringId = R.string.chatinfo_complaint_title;
	}
	
	@Override
	protected void onAddFieldsItem() {
		super.onAddFieldsItem();
		DataContext reportuid = (DataContext)getIntent().getSerializableExtra("report_uid");
		// The target comes from the intent and can't be edited. It may be empty, so the form can
		// still be sent without a target.
		new SimpleFieldsItem("report_data_id", R.string.chatinfo_complaint_target)
			.setDataContext(reportuid)
			.setCanFill(false)
			.setCanEmpty(true)
			.addToBuild(this);
		new PhotoFieldsItem("pics")
			.setUseSettings(false)
			.setUIParam(false)
			.setMaxCount(9)
			.setName(R.string.picture)
			.addToBuild(this);
		new MultiLineEditFieldsItem("explain", R.string.chatinfo_complaint_content)
			.addToBuild(this);
	}
	
	@Override
	protected void onBuildHttpValues(HashMap<String, String> hmParams) {
		super.onBuildHttpValues(hmParams);
		// the reason chosen (type_id), handed in by ChatComplaintReasonActivity as a request value
		hmParams.putAll(ActivityValueTransfer.getInputHttpMapValue(this));
		hmParams.put("uid", IMKernel.getLocalUser());
		// This is null if the intent had no "report_type" extra; a HashMap keeps null values.
		hmParams.put("report_type", report_type);
		DataContext reportuid = getDataContext("report_data_id");
		// With no target, report_data_name is left out of the request.
		if(reportuid != null){
			hmParams.put("report_data_name", reportuid.showString);
		}
	}
	
	@Override
	protected FillActivityStyle onCreateFillActivityStyle() {
		return super.onCreateFillActivityStyle();
	}
	
	@Override
	public ItemUIType onGetItemUIType() {
		// Makes every field item use the FillVersion2 layout.
		return ItemUIType.FillVersion2;
	}
}
