package com.garbenor.waiqing.ui.report.storage;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.ListValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.GoodsInfoItemCallback;
import com.garbenor.waiqing.ui.report.GoodsInfoViewProvider;
import com.garbenor.waiqing.ui.report.Report;
import com.garbenor.waiqing.ui.report.ReportDetailActivity;
import com.garbenor.waiqing.ui.report.ReportGroupUIProvider;

/**
 * Detail of a storage report (fun 13, the function's reflect DetailActivity): the client, each
 * goods with its amount (mer_number) and remark, the remark, who and when; modified in
 * StorageFillActivity, deleted with /reportdel/storagedel.
 */
public class StorageDetailActivity extends ReportDetailActivity 
		implements InfoItemGroupFieldsItem.InfoItemGroupBuildListener{
	
	@Override
	protected void onInitParams() {
		super.onInitParams();
		detail_url = "/reportdetail/storagedetail";
		code_modify = "/reportedit/storageedit";
		code_delete = "/reportdel/storagedel";
		detailDataClazz = Storage.class;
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
		new InfoItemGroupFieldsItem(getGoodsKey())
			.setGroupName(getString(R.string.report_goods_detail))
			.setInfoItemGroupBuildListener(this)
			.setGroupUIProvider(new ReportGroupUIProvider())
			.setValuesDataContextCreator(new ListValuesDataContextCreator(getGoodsKey(), detailDataClazz))
			.addToBuild(this);
		new SimpleFieldsItem("remark", R.string.remark)
			.setSimpleValuesDataContextCreator()
			.addToBuild(this);
		addUnameAndTimeFields();
	}
	
	/**
	 * The key of the report's goods rows.
	 */
	protected String getGoodsKey() {
		return "data";
	}
	
	@Override
	public InfoItemGroupAdapter.InfoItemGroup onInitModifyInfoItemGroup(InfoItemGroupFieldsItem.SubDataProtocol subDataProtocol) {
		Report row = (Report)subDataProtocol;
		InfoItemGroupAdapter.InfoItemGroup group = new InfoItemGroupAdapter.InfoItemGroup(row.mer_id);
		new SimpleFieldsItem(group.buildSubId("goods"), row.getDeclaredGoods())
			.setInfoItemViewProvider(new GoodsInfoViewProvider())
			.setInfoItemCallback(new GoodsInfoItemCallback(row))
			.setNameChangeByCustomFields(false)
			.addToBuild(group);
		String amount = row.mPropertys.getStringValue("mer_number");
		new SimpleFieldsItem(group.buildSubId("mer_number"), R.string.amount)
			.setDataContext(new DataContext(amount, amount))
			.addToBuild(group);
		new SimpleFieldsItem(group.buildSubId("remark"), R.string.report_goods_remark)
			.setDataContext(new DataContext(row.remark, row.remark))
			.addToBuild(group);
		return group;
	}
	
	@Override
	public void onAddInfoItemGroup(InfoItemGroupFieldsItem.InfoItemGroupBuilder groupBuilder) {
	}
}
