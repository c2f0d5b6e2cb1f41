/*
 * Builds the rows of one reimbursement line: a type chooser fed from "/restitution/gettype", a
 * money field for the amount, an optional explanation and optional photos. A new group (subItem
 * null) gets empty rows, while a group rebuilt from an existing ExSubItem gets them prefilled.
 * Every row id comes from group.buildSubId. ReimburseFillActivity's cost-suffix check and the
 * submit dialog's type and cost lookups depend on those ids.
 */
package com.garbenor.waiqing.ui.approval.reimburse;

import android.os.SystemClock;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.dataconvert.MoneyFillDataContextHttpValueProvider;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.UIParam;
import com.garbenor.waiqing.ui.approval.applyfees.ApplyFeesDetailActivity;
import com.garbenor.waiqing.ui.approval.applyfees.fieldsitem.FreeTypeFieldsItem;
import com.garbenor.waiqing.ui.attendance.R;
import com.garbenor.waiqing.utils.WUtils;

public class ReimburseInfoItemGroupBuildListener implements InfoItemGroupFieldsItem.InfoItemGroupBuildListener{

	/**
	 * Per-listener counter appended to the uptime, so groups created in the same millisecond still
	 * differ. For example, an uptime of 5000 gives "50000" and then "50001".
	 */
	private int mIndex = 0;
	
	@Override
	public void onAddInfoItemGroup(InfoItemGroupFieldsItem.InfoItemGroupBuilder builder) {
		// build() is required after addInfoItemGroup to complete the added group.
		builder.addInfoItemGroup(createInfoItemGroup(null))
			.build();
	}
	
	@Override
	public InfoItemGroupAdapter.InfoItemGroup onInitModifyInfoItemGroup(InfoItemGroupFieldsItem.SubDataProtocol sdp) {
		// The cast assumes the group's sub-data is ExSubItem, as the ListValuesDataContextCreator
		// in both activities produces. Any other type throws ClassCastException.
		return createInfoItemGroup((ApplyFeesDetailActivity.ExSubItem)sdp);
	}
	
	public InfoItemGroupAdapter.InfoItemGroup createInfoItemGroup(ApplyFeesDetailActivity.ExSubItem subItem){
		// unique group id from the uptime plus a running index
		InfoItemGroupAdapter.InfoItemGroup group = new InfoItemGroupAdapter.InfoItemGroup(String.valueOf(SystemClock.elapsedRealtime()) + mIndex++);
		// Receives subItem itself, possibly null, and handles its own prefill.
		new FreeTypeFieldsItem(subItem, group.buildSubId("type_id"), R.string.reimbursement_type)
			.setChooseItemUrl("/restitution/gettype")
			.addToBuild(group);
		// The prefill puts subItem.cost into both the id and the shown text.
		// ReimburseFillActivity.updateTotalCost parses the id.
		new SimpleFieldsItem(group.buildSubId("cost"), R.string.reimbursement_quota)
			.setFillInfoBuilder(new FillActivity.FillInfoBuilder()
				.httpProvider(new MoneyFillDataContextHttpValueProvider()))
			.setInfoItemBuilder(FieldsItem.buildEditPriceBuilder())
			.setDataContext(subItem == null ? null : new DataContext(subItem.cost, subItem.cost))
			.addToBuild(group);
		new SimpleFieldsItem(group.buildSubId("explain"), R.string.reimbursement_explain)
			.setFillInfoBuilder(new FillActivity.FillInfoBuilder()
				.httpProvider(new FillActivity.SimpleFillDataContextHttpValueProvider("explain"))
				.canEmpty(true))
			.setDataContext(subItem == null ? null : new DataContext(subItem.explain, subItem.explain))
			.setUseEdit()
			.addToBuild(group);
		// Sent under the key "pics" and may be left empty. Existing pictures are restored through
		// buildFindResult.
		new PhotoFieldsItem(group.buildSubId("pics"))
			.setHttpKey("pics")
			.setUIParam(new UIParam()
				.setAddTip(false)
				.setPhotoTextPaddingTop(WUtils.dipToPixel(10)))
			.setDataContext(subItem != null ? PhotoFieldsItem.buildFindResult(subItem.pics) : null)
			.setCanEmpty(true)
			.addToBuild(group);
		return group;
	}
}
