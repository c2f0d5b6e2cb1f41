/*
 * Shows one returns report and lets it be approved. onInitParams points the base detail screen at
 * the returns detail, edit and delete codes and has it parse the report into Returns.
 * onAddFieldsItem lays out the rows, and onCreate adds the approve runner along with a handler
 * that refreshes when it ends. Each element of the "data" list comes back to
 * onInitModifyInfoItemGroup as a Returns and is drawn as its own goods group. The approval field
 * reaches this screen through ApprovalInterface for the item and for the approve and delete codes.
 */
package com.garbenor.waiqing.ui.report.returns;

import android.os.Bundle;

import com.garbenor.common.pulltorefresh.RefreshActivityEventHandler;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.ListValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsDetailActivityPlugin;
import com.garbenor.waiqing.ui.approval.ApprovalFieldsItem;
import com.garbenor.waiqing.ui.approval.ApprovalItemBase;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.GoodsInfoItemCallback;
import com.garbenor.waiqing.ui.report.GoodsInfoViewProvider;
import com.garbenor.waiqing.ui.report.ReportDetailActivity;
import com.garbenor.waiqing.ui.report.ReportGroupUIProvider;

/**
 * Detail of a returns report (fun 15, the function's reflect DetailActivity): the client, the
 * returned goods with their counts and remarks, the remark, who and when, and its approval with
 * the verify step (ReturnsStatusUIProvider); an approver approves it here (/report/approvereturn,
 * ReturnsApprovalRunner).
 */
public class ReturnsDetailActivity extends ReportDetailActivity 
		implements ApprovalFieldsDetailActivityPlugin.ApprovalInterface, InfoItemGroupFieldsItem.InfoItemGroupBuildListener{
	
	/**
	 * One constant serves the runner, its refresh handler and getApproveEventCode, so all three
	 * stay on the same code.
	 */
	private static final String Code_Approve = "/report/approvereturn";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEventManager.registerEventRunner(Code_Approve, new ReturnsApprovalRunner(Code_Approve));
		// When an approve event ends, the handler asks mPullToRefreshPlugin to refresh, so the
		// screen shows the report again after approving.
		registerActivityEventHandler(Code_Approve, new RefreshActivityEventHandler(mPullToRefreshPlugin));
	}
	
	@Override
	protected void onInitParams() {
		super.onInitParams();
		// The base detail screen reads these fields. detailDataClazz makes mReport a Returns,
		// which is what the cast in getApprovalItem relies on.
		detail_url = "/reportdetail/returndetail";
		code_modify = "/reportedit/returnedit";
		code_delete = "/reportdel/returndel";
		detailDataClazz = Returns.class;
	}
	
	@Override
	public ItemUIType onGetItemUIType() {
		return ItemUIType.DetailVersion2;
	}
	
	@Override
	public void onAddFieldsItem() {
		new SimpleFieldsItem("name", R.string.clientmanage_client_name)
			.setSimpleValuesDataContextCreator()
			.addToBuild(this);
		// Each element of "data" is read as a Returns, which is why onInitModifyInfoItemGroup can
		// cast its subDataProtocol to Returns.
		new InfoItemGroupFieldsItem("data")
			.setGroupName(getString(R.string.report_goods_detail))
			.setInfoItemGroupBuildListener(this)
			.setGroupUIProvider(new ReportGroupUIProvider())
			.setValuesDataContextCreator(new ListValuesDataContextCreator("data", Returns.class))
			.addToBuild(this);
		new SimpleFieldsItem("remark", R.string.remark)
			.setSimpleValuesDataContextCreator()
			.addToBuild(this);
		addUnameAndTimeFields();
		// There is one ReturnsStatusUIProvider per verify status, verify_0, verify_1 and verify_2,
		// all from fixVerifyStatus. These strings must match the "verify_" plus is_verify status
		// that ReturnsApprovalProcessDetail adds to the process list.
		new ApprovalFieldsItem("status")
			.setTitle(getString(R.string.approval_status))
			.setDetailApprovalInterface(this)
			.addStatusUIProvider(Returns.fixVerifyStatus(0), new ReturnsStatusUIProvider(this))
			.addStatusUIProvider(Returns.fixVerifyStatus(1), new ReturnsStatusUIProvider(this))
			.addStatusUIProvider(Returns.fixVerifyStatus(2), new ReturnsStatusUIProvider(this))
			.addToBuildBottom(this);
	}
	
	@Override
	public InfoItemGroupAdapter.InfoItemGroup onInitModifyInfoItemGroup(InfoItemGroupFieldsItem.SubDataProtocol subDataProtocol) {
		Returns row = (Returns)subDataProtocol;
		// The group takes the row's mer_id, and each of its three rows (goods, count, remark) gets
		// its id through group.buildSubId.
		InfoItemGroupAdapter.InfoItemGroup group = new InfoItemGroupAdapter.InfoItemGroup(row.mer_id);
		new SimpleFieldsItem(group.buildSubId("goods"), row.getDeclaredGoods())
			.setInfoItemViewProvider(new GoodsInfoViewProvider())
			.setInfoItemCallback(new GoodsInfoItemCallback(row))
			.setNameChangeByCustomFields(false)
			.addToBuild(group);
		new SimpleFieldsItem(group.buildSubId("mer_num"), R.string.amount)
			.setDataContext(new DataContext(row.mer_num, row.mer_num))
			.addToBuild(group);
		new SimpleFieldsItem(group.buildSubId("remark"), R.string.report_goods_remark)
			.setDataContext(new DataContext(row.remark, row.remark))
			.addToBuild(group);
		return group;
	}
	
	@Override
	public void onAddInfoItemGroup(InfoItemGroupFieldsItem.InfoItemGroupBuilder groupBuilder) {
	}

	@Override
	public ApprovalItemBase getApprovalItem() {
		// The cast holds because onInitParams sets detailDataClazz to Returns.
		return (Returns)mReport;
	}

	@Override
	public String getApproveEventCode() {
		return Code_Approve;
	}

	@Override
	public String getDeleteEventCode() {
		// This is the delete code set in onInitParams, passed on to the approval field.
		return code_delete;
	}
}
