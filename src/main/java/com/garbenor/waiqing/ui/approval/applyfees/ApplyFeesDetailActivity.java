/*
 * Shows a submitted fee application as a read-only screen. onCreate registers the runners that
 * load, delete and approve the application. onAddFieldsItem declares the rows: total cost,
 * creation time, client, a group of line items read from the response's "data" array, the copy-to
 * list and the approval block. Once data arrives, onUpdateUI takes the first line item's custom
 * fields, renames the creation-time row and passes the fields on. The four event-code overrides at
 * the end supply the keys the runners are registered under.
 */
package com.garbenor.waiqing.ui.approval.applyfees;

import android.os.Bundle;

import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.http.impl.SimpleDeleteRunner;
import com.garbenor.core.http.impl.SimpleGetDetailRunner;
import com.garbenor.utils.JsonAnnotation;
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
import com.garbenor.waiqing.ui.attendance.R;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.report.goods.Goods;

import java.util.Collections;
import java.util.List;

public class ApplyFeesDetailActivity extends ApprovalDetailActivity{

	/**
	 * One line item of the application, which both fee screens use as the element type of the
	 * "data" list. goods_list starts as an immutable empty list rather than null.
	 */
	public static class ExSubItem extends ApplyItem.SubItem{
		
		public String goods_total_price;
		public int is_need_goods;
		/**
		 * Names Goods as the element type, since the list's generic type is not available at
		 * runtime.
		 */
		@JsonAnnotation(listItem=Goods.class)
		public List<Goods> goods_list = Collections.emptyList();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each runner is keyed by the code from the matching override below. The delete and
		// approve runners repeat those same paths as literals, so changing an override alone
		// leaves the runner's path as it was.
		mEventManager.registerEventRunner(getDetailEventCode(), createGetDetailRunner());
		mEventManager.registerEventRunner(getDeleteEventCode(), new SimpleDeleteRunner("/cost/del"));
		mEventManager.registerEventRunner(getApproveEventCode(), new ApprovalFieldsDetailActivityPlugin.AgreeRunner("/cost/approve"));
	}
	
	/**
	 * The loader parses the detail response into ApplyFees.
	 */
	static XHttpRunner createGetDetailRunner(){
		return new SimpleGetDetailRunner("/approve/cost/details",ApplyFees.class);
	}

	@Override
	protected void onAddFieldsItem() {
		setDefaultCustomFieldsListener(new CustomFieldsBuilder(this, mSectionAdapter));
		
		new SimpleFieldsItem("cost", R.string.apply_fees_total_cost)
			.setSimpleValuesDataContextCreator()
			.setInfoItemDisplayer(mMoneyDisplayer)
			.addToBuild(this);
		new SimpleFieldsItem("time_create", R.string.apply_fees_apply_time)
			.setValuesDataContextCreator(new TimeValuesDataContextCreator("time_create"))
			.addToBuild(this);
		ClientManageUtils.createClientDetailFieldsItem(getItemUIType(), "cli_name")
			.addToBuild(this);
		addCheckEmptyHideId("cli_id");
		// Each entry of the response's "data" array is parsed as ExSubItem. The listener gets a
		// null activity because no fill form exists on this screen.
		new InfoItemGroupFieldsItem("info_item_group")
			.setGroupName(getString(R.string.apply_fees_item_detail))
			.setInfoItemGroupBuildListener(new ApplyFeesInfoItemGroupBuildListener(null))
			.setValuesDataContextCreator(new ListValuesDataContextCreator("data", ExSubItem.class))
			.addToBuild(this);
		
		topWaitFieldsItem();
		
		new SimpleFieldsItem("cc_to", com.garbenor.waiqing.ui.common_module.R.string.clientmanage_client_chaosong_man)
			.setValuesDataContextCreator(new UserAndDeptValuesDataContextCreator("cc_to_list", "", "uid", "user_name"))
			.addToBuildBottom(this);
		
		new ApprovalFieldsItem("approval_id")
			.setDetailApprovalInterface(this)
			.addToBuildBottom(this);
	}

	@Override
	public void onUpdateUI(com.garbenor.waiqing.ui.approval.ApplyItem item) {
		super.onUpdateUI(item);
		// Only the first line item's ext_field is read. With an empty "data" list, the
		// creation-time row keeps its resource label and no custom fields are passed on.
		if(item.data.size() > 0){
			List<CustomFields> listCustomFields = item.data.get(0).ext_field;
			CustomFields customFieldsTimeCreate = CustomFieldsManager.findCustomFieldsByName(listCustomFields, "time_create");
			if(customFieldsTimeCreate != null){
				// The row is looked up by the custom field's name; a match on "time_create" finds
				// the row added above under that id.
				InfoItemAdapter.InfoItem infoItem = findInfoItem(customFieldsTimeCreate.name);
				if(infoItem != null){
					infoItem.name(customFieldsTimeCreate.getAlias());
					notifyInfoItemChanged(infoItem.getId());
				}
			}
			notifySetCustomFieldsHandler(listCustomFields, mSectionAdapter);
		}
	}
	
	@Override
	public String getModifyEventCode() {
		return "/approve/cost/adds";
	}
	
	@Override
	public String getApproveEventCode() {
		return "/cost/approve";
	}
	
	@Override
	public String getDeleteEventCode() {
		return "/cost/del";
	}
	
	@Override
	public String getDetailEventCode() {
		return "/approve/cost/details";
	}
}
