/*
 * Builds the form for creating or editing a reimbursement: expense-line groups (one added by
 * default), an optional client, a read-only total, a cc picker and the approval section. When a
 * field whose id ends in "cost" is set or removed, updateTotalCost re-sums every such field into
 * the total. onPostCreate installs a submit interceptor that lists each group before sending. Add
 * and modify both post the fill-provider values to "/restitution/adds" and then finish, differing
 * only in the toast.
 */
package com.garbenor.waiqing.ui.approval.reimburse;

import android.os.Bundle;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.addressbooks.OrgActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.build.BaseFieldsBuilder;
import com.garbenor.waiqing.ui.a.fieldsitem.ListValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.dataconvert.UserAndDeptFillDataContextToHttpProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.dataconvert.UserAndDeptValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.approval.ApprovalAddRunner;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsItem;
import com.garbenor.waiqing.ui.approval.ApprovalFillActivity;
import com.garbenor.waiqing.ui.approval.applyfees.ApplyFeesDetailActivity;
import com.garbenor.waiqing.ui.attendance.R;
import com.garbenor.waiqing.ui.clientmanage.ClientFieldsItem;
import com.garbenor.waiqing.utils.WUtils;

import java.math.BigDecimal;

public class ReimburseFillActivity extends ApprovalFillActivity{
	
	/**
	 * "cost_total" does not end with "cost". Updating the total therefore never re-enters
	 * onSetDataContext's recalculation branch, and renaming it to end in "cost" would make each
	 * update trigger another.
	 */
	protected String mToastCostId = "cost_total";
	/**
	 * A suffix, not an exact id. It matches the per-group cost ids built in
	 * ReimburseInfoItemGroupBuildListener.
	 */
	protected String mCostId = "cost";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned after super.onCreate so it overrides whatever the base class set there.
		mReadDraft = false;
		mEventManager.registerEventRunner("/restitution/adds", 
				new ApprovalAddRunner("/restitution/adds", Reimburse.class));
	}
	
	@Override
	protected void onAddFieldsItem() {
		setUseCustomFields(new BaseFieldsBuilder(this, mSectionAdapter));
		// The fill data for "data" is read as ExSubItem, the same class the detail screen uses.
		// When editing, each existing line comes back through onInitModifyInfoItemGroup already
		// filled in.
		new InfoItemGroupFieldsItem("info_item_group")
				.setInfoItemGroupBuildListener(new ReimburseInfoItemGroupBuildListener())
				.setDefaultAdd(true)
				.setGroupName(getString(R.string.reimbursement_item_detail))
				.setIsSubCustomFields(false)
				.setDeleteBtnText(getString(R.string.approval_remove_detail))
				.setDeleteDialogMsg(getString(R.string.approval_dialog_delete_detail_msg))
				.setAddGroupBtnText(getString(R.string.approval_add_detail))
				.setValuesDataContextCreator(new ListValuesDataContextCreator("data", ApplyFeesDetailActivity.ExSubItem.class))
				.addToBuildBottom(this);
		new ClientFieldsItem()
				.setCanEmpty(true)
				.addToBuild(this);
		// Not user-fillable: its value comes only from updateTotalCost. It is marked to appear in
		// the submit info dialog.
		new SimpleFieldsItem(mToastCostId, R.string.approval_total_cost)
			.setCanFill(false)
			.setInfoItemDisplayer(mCostInfoItemDisplayer)
			.setFillInfoBuilder(new FillActivity.FillInfoBuilder()
				.isSubmitInfoDialogItems(true)
				.canEmpty(true))
			.addToBuildBottom(this);
		// Flags read by OrgActivity when the cc row launches it, allowing several people or
		// departments to be chosen.
		Bundle bundle = new Bundle();
		bundle.putBoolean("choose", true);
		bundle.putBoolean("multichoose", true);
		bundle.putBoolean("need_all", true);
		new SimpleFieldsItem("cc_to", com.garbenor.waiqing.ui.common_module.R.string.clientmanage_client_chaosong_man)
				.setCanFill(true)
				.setValuesDataContextCreator(new UserAndDeptValuesDataContextCreator("cc_to_list", "", "uid", "user_name"))
				.setFillInfoBuilder(new FillActivity.FillInfoBuilder()
						.launchProvider(new FillActivity.LaunchActivityInfoItemLaunchProvider(OrgActivity.class)
						.setBundle(bundle))
						.httpProvider(new UserAndDeptFillDataContextToHttpProvider("cc_to", ""))
						.canEmpty(true))
				.addToBuildBottom(this);
		new ApprovalFieldsItem("approval_id")
				.addToBuildBottom(this);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The interceptor's id must equal the group id used in onAddFieldsItem, or its dialog
		// shows no expense lines.
		registerPluginAtHead(new SubmitInfoDialogInfoItemGroupSubmitIntercepter("info_item_group"));
	}
	
	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish("/restitution/adds", R.string.sumbit_success,
				new Object[]{buildHttpValuesByFillProvider()});
	}
	
	@Override
	protected void pushModifyEvent() {
		pushEventSuccessFinish("/restitution/adds", R.string.toast_modify_success,
				new Object[]{buildHttpValuesByFillProvider()});
	}
	
	@Override
	public void onSetDataContext(String id, DataContext dc) {
		super.onSetDataContext(id, dc);
		// Matches cost fields inside every group, so editing any line's amount refreshes the
		// total.
		if(id.endsWith(mCostId)){
			updateTotalCost();
		}
	}
	
	@Override
	protected void onFieldsItemRemoved(String id) {
		super.onFieldsItemRemoved(id);
		// Removing a group removes its cost field, so the total drops by that line's amount.
		if(id.endsWith(mCostId)){
			updateTotalCost();
		}
	}
	
	// sums the cost of every detail group into the total cost field
	public void updateTotalCost(){
		// BigDecimal.valueOf takes the double's shortest decimal text, so lines of 12.5 and 7.25
		// sum to exactly 19.75 and not a float approximation. With no filled cost fields the
		// result is "0". Lines of 100 and 50 give "150.0", because valueOf(100.0) has one decimal
		// place.
		BigDecimal totalCost = new BigDecimal(0);
		for(String id : getFillItemIds()){
			if(id.endsWith(mCostId)){
				FillActivity.InfoItemLaunchInfo iili = getInfoItemLaunchInfo(id);
				// Cost fields that have not been filled have no launch info or find result, and
				// are skipped instead of counting as zero.
				if(iili != null){
					DataContext dc = iili.mFindResult;
					if(dc != null){
						totalCost = totalCost.add(BigDecimal.valueOf(WUtils.safeParseDouble(dc.id)));
					}
				}
			}
		}
		String costTotal = totalCost.toString();
		// The sum is used as both the id and the shown text, matching how each line's cost
		// DataContext is built.
		setDataContextUpdateUI(mToastCostId, new DataContext(costTotal, costTotal));
	}
}
