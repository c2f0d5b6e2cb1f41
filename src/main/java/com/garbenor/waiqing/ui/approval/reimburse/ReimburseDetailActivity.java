/*
 * Shows one reimbursement record read-only and lets the user delete or approve it. onCreate
 * registers the detail, delete and approve HTTP runners under the codes that the getters at the
 * bottom return. onAddFieldsItem declares the rows: total cost, creation time, client, one group
 * per expense line, and then the cc list and approval section at the bottom. After the base class
 * fills in a loaded record, onUpdateUI relabels the creation-time row and passes the record's
 * custom fields to the builder installed in onAddFieldsItem.
 */
package com.garbenor.waiqing.ui.approval.reimburse;

import android.os.Bundle;

import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.SimpleDeleteRunner;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.build.CustomFieldsBuilder;
import com.garbenor.waiqing.ui.a.fieldsitem.ListValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.dataconvert.UserAndDeptValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.TimeValuesDataContextCreator;
import com.garbenor.waiqing.ui.approval.ApplyItem;
import com.garbenor.waiqing.ui.approval.ApprovalDetailActivity;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsDetailActivityPlugin;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsItem;
import com.garbenor.waiqing.ui.approval.applyfees.ApplyFeesDetailActivity;
import com.garbenor.waiqing.ui.attendance.R;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;

import java.util.List;

public class ReimburseDetailActivity extends ApprovalDetailActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Each runner is keyed by the code its getter returns. Each path given here repeats that
		// getter's string, so a path change must be made in both places.
		mEventManager.registerEventRunner(getDetailEventCode(), createGetDetailRunner());
		mEventManager.registerEventRunner(getDeleteEventCode(), new SimpleDeleteRunner("/restitution/del"));
		mEventManager.registerEventRunner(getApproveEventCode(), 
				new ApprovalFieldsDetailActivityPlugin.AgreeRunner("/restitution/approve"));
	}
	
	/**
	 * Static and package-visible, so other code in this package can build the same request. The
	 * response is parsed into Reimburse.
	 */
	static XHttpRunner createGetDetailRunner(){
		return new SimpleGetDetailRunner("/restitution/details", Reimburse.class);
	}
	
	@Override
	protected void onAddFieldsItem() {
		// Installs the builder that renders server-defined custom fields into mSectionAdapter.
		// onUpdateUI later feeds it through notifySetCustomFieldsHandler, so it must exist before
		// any data arrives.
		setDefaultCustomFieldsListener(new CustomFieldsBuilder(this, mSectionAdapter));
		
		new SimpleFieldsItem("cost", R.string.approval_total_cost)
			.setSimpleValuesDataContextCreator()
			.setInfoItemDisplayer(mMoneyDisplayer)
			.addToBuild(this);
		
		// The id "time_create" must match the name that onUpdateUI looks up, or the custom alias
		// will never replace this label.
		new SimpleFieldsItem("time_create", R.string.reimbursement_time)
			.setValuesDataContextCreator(new TimeValuesDataContextCreator("time_create"))
			.addToBuild(this);
		
		ClientManageUtils.createClientDetailFieldsItem(getItemUIType(), "cli_name")
			.addToBuild(this);
		addCheckEmptyHideId("cli_id");
		
		// The "data" list of the record becomes ExSubItem entries.
		// ReimburseInfoItemGroupBuildListener turns each entry into type, cost, explanation and
		// photo rows, with the same id and creator that ReimburseFillActivity uses.
		new InfoItemGroupFieldsItem("info_item_group")
			.setGroupName(getString(R.string.reimbursement_item_detail))
			.setInfoItemGroupBuildListener(new ReimburseInfoItemGroupBuildListener())
			.setValuesDataContextCreator(new ListValuesDataContextCreator("data", ApplyFeesDetailActivity.ExSubItem.class))
			.addToBuild(this);
		
		topWaitFieldsItem();
		
		new SimpleFieldsItem("cc_to", com.garbenor.waiqing.ui.common_module.R.string.clientmanage_client_chaosong_man)
			.setValuesDataContextCreator(new UserAndDeptValuesDataContextCreator("cc_to_list", "", "uid", "user_name"))
			.addToBuildBottom(this);
		// This activity is passed in as the approval interface, so the approval rows call back
		// into it.
		new ApprovalFieldsItem("approval_id")
			.setDetailApprovalInterface(this)
			.addToBuildBottom(this);
	}
	
	@Override
	public void onUpdateUI(ApplyItem data) {
		super.onUpdateUI(data);
		// Only the first entry's ext_field is read. An empty list leaves the default label and
		// sets no custom fields.
		if(data.data.size() > 0){
			List<CustomFields> listFields = data.data.get(0).ext_field;
			// use the custom alias of the creation time field as its label
			CustomFields cf = CustomFieldsManager.findCustomFieldsByName(listFields, "time_create");
			// A null result means the record defines no custom time_create field, so the label
			// from onAddFieldsItem stays.
			if(cf != null){
				InfoItemAdapter.InfoItem item = findInfoItem(cf.name);
				if(item != null){
					item.name(cf.getAlias());
					notifyInfoItemChanged(item.getId());
				}
			}
			notifySetCustomFieldsHandler(listFields, mSectionAdapter);
		}
	}
	
	@Override
	public String getApproveEventCode() {
		return "/restitution/approve";
	}
	
	@Override
	public String getDeleteEventCode() {
		return "/restitution/del";
	}
	
	@Override
	public String getDetailEventCode() {
		return "/restitution/details";
	}
	
	/**
	 * Points at the same "/restitution/adds" code that ReimburseFillActivity registers and posts
	 * to for both adding and modifying.
	 */
	@Override
	public String getModifyEventCode() {
		return "/restitution/adds";
	}
}
