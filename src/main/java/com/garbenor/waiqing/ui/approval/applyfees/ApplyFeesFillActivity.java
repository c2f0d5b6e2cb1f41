/*
 * Builds and submits a fee-application approval form. onAddFieldsItem lays out several fields: a
 * repeatable detail group, an optional client, a read-only total, a cc-to picker that opens
 * OrgActivity, and an approver field. onPostCreate puts a submit interceptor for the detail group
 * at the head of the plugin chain. Add and modify both post the fill-provider values to the
 * "/approve/cost/adds" event registered in onCreate. Setting or removing any field whose id ends
 * with mCostId makes updateTotalCost re-sum those fields into the total.
 */
package com.garbenor.waiqing.ui.approval.applyfees;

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
import com.garbenor.waiqing.ui.approval.reimburse.SubmitInfoDialogInfoItemGroupSubmitIntercepter;
import com.garbenor.waiqing.ui.attendance.R;
import com.garbenor.waiqing.ui.clientmanage.ClientFieldsItem;
import com.garbenor.waiqing.ui.report.order.OrderUtils;

import java.math.BigDecimal;

public class ApplyFeesFillActivity extends ApprovalFillActivity{

    /**
     * Id of the read-only total field that updateTotalCost writes; it does not end with mCostId,
     * so it is never summed into itself.
     */
    protected String mToastCostId = "cost_total"; 
    /**
     * Suffix matched with endsWith, so every field whose id ends in "cost", including those inside
     * detail rows, counts toward the total.
     */
    protected String mCostId = "cost"; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mReadDraft = false;
		// One runner serves both add and modify, since both push events use this same path.
		mEventManager.registerEventRunner("/approve/cost/adds", new ApprovalAddRunner("/approve/cost/adds", ApplyFees.class));
	}

	@Override
	protected void onAddFieldsItem() {
		setUseCustomFields(new BaseFieldsBuilder(this, mSectionAdapter));
		new InfoItemGroupFieldsItem("info_item_group")
			.setInfoItemGroupBuildListener(new ApplyFeesInfoItemGroupBuildListener(this))
			.setDefaultAdd(true)
			.setGroupName(getString(R.string.apply_fees_item_detail))
			.setIsSubCustomFields(false)
			.setDeleteBtnText(getString(R.string.approval_remove_detail))
			.setDeleteDialogMsg(getString(R.string.approval_dialog_delete_detail_msg))
			.setAddGroupBtnText(getString(R.string.approval_add_detail))
			.setValuesDataContextCreator(new ListValuesDataContextCreator("data", ApplyFeesDetailActivity.ExSubItem.class))
			.addToBuildBottom(this);
		
		new ClientFieldsItem().setCanEmpty(true)
			.addToBuild(this);
		new SimpleFieldsItem(mToastCostId, R.string.apply_fees_total_cost)
			.setCanFill(false)
			.setInfoItemDisplayer(mCostInfoItemDisplayer)
			.setFillInfoBuilder(new FillActivity.FillInfoBuilder().isSubmitInfoDialogItems(true).canEmpty(true))
			.addToBuildBottom(this);
		// Flags handed to OrgActivity when the cc-to field is launched.
		Bundle bundle = new Bundle();
		bundle.putBoolean("choose", true);
		bundle.putBoolean("multichoose", true);
		bundle.putBoolean("need_all", true);
		new SimpleFieldsItem("cc_to", com.garbenor.waiqing.ui.common_module.R.string.clientmanage_client_chaosong_man)
			.setCanFill(true)
			.setValuesDataContextCreator(new UserAndDeptValuesDataContextCreator("cc_to_list", "", "uid", "user_name"))
			.setFillInfoBuilder(new FillActivity.FillInfoBuilder()
				.launchProvider(new FillActivity.LaunchActivityInfoItemLaunchProvider(OrgActivity.class).setBundle(bundle))
				.httpProvider(new UserAndDeptFillDataContextToHttpProvider("cc_to", ""))
				.canEmpty(true))
			.addToBuildBottom(this);
		new ApprovalFieldsItem("approval_id")
			.addToBuildBottom(this);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		registerPluginAtHead(new SubmitInfoDialogInfoItemGroupSubmitIntercepter("info_item_group")
			.setKeyResId(R.string.apply_fees_item_detail));
	}
	
	@Override
	protected void pushAddEvent() {
		pushEventSuccessFinish("/approve/cost/adds", R.string.sumbit_success, buildHttpValuesByFillProvider());
	}
	
	@Override
	protected void pushModifyEvent() {
		// Modify posts to the same path as add; only the success toast differs.
		pushEventSuccessFinish("/approve/cost/adds", R.string.toast_modify_success, buildHttpValuesByFillProvider());
	}
	
	@Override
	public void onSetDataContext(String id, DataContext dataContext) {
		super.onSetDataContext(id, dataContext);
		if(id.endsWith(mCostId)){
			updateTotalCost();
		}
	}
	@Override
	protected void onFieldsItemRemoved(String fieldsItemId) {
		super.onFieldsItemRemoved(fieldsItemId);
		// Removing a detail row drops its cost field, so the total is recomputed without it.
		if(fieldsItemId.endsWith(mCostId)){
			updateTotalCost();
		}
	}
	
	public void updateTotalCost(){
		// Starts at zero, so a form with no filled cost fields shows "0".
		BigDecimal decimal = new BigDecimal(0);
		for (String id : getFillItemIds()) {
			if(id.endsWith(mCostId)){
				FillActivity.InfoItemLaunchInfo infoItemLaunchInfo = getInfoItemLaunchInfo(id);
				// Cost fields with no launch info or no chosen result add nothing; with results
				// converting to 12.5 and 3 the total becomes 15.5.
				if(infoItemLaunchInfo != null 
						&& infoItemLaunchInfo.mFindResult != null){
					decimal = decimal.add(OrderUtils.createBigDecimal(infoItemLaunchInfo.mFindResult.id));
				}
			}
		}
		String tText = decimal.toString();
		// The sum string serves as both the stored value and the displayed text of the total
		// field.
		setDataContextUpdateUI(mToastCostId, new DataContext(tText, tText));
	}
}
