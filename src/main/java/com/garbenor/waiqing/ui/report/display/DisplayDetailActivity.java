package com.garbenor.waiqing.ui.report.display;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupAdapter;
import com.garbenor.waiqing.ui.a.fieldsitem.group.InfoItemGroupFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.storage.StorageDetailActivity;

import java.io.Serializable;

/**
 * Detail of a display report (fun 22): the client, each goods (under mer_list) with its count,
 * remark and periods (DisplayDetailViewProvider), the remark, who and when, the cost, the area and
 * the pictures, read from /reportdetail/exhibitdetail; modified in DisplayFillActivity, deleted with
 * /reportdel/exhibitdel.
 */
public class DisplayDetailActivity extends StorageDetailActivity{
	
	private int mIndex;
	
	@Override
	protected void onInitParams() {
		super.onInitParams();
		detail_url = "/reportdetail/exhibitdetail";
		code_modify = "/reportedit/exhibitedit";
		code_delete = "/reportdel/exhibitdel";
		detailDataClazz = Display.class;
	}
	
	@Override
	protected String getGoodsKey() {
		return "mer_list";
	}
	
	@Override
	public void onAddFieldsItem() {
		super.onAddFieldsItem();
		new SimpleFieldsItem("cost", R.string.report_display_fee)
			.setSimpleValuesDataContextCreator()
			.addToBuild(this);
		new SimpleFieldsItem("area", R.string.report_display_area)
			.setSimpleValuesDataContextCreator()
			.addToBuild(this);
		new PhotoFieldsItem("pics")
			.setSimplePhotoValuesDataContextCreator()
			.addToBuild(this);
	}
	
	@Override
	public InfoItemGroupAdapter.InfoItemGroup onInitModifyInfoItemGroup(InfoItemGroupFieldsItem.SubDataProtocol subDataProtocol) {
		Display row = (Display)subDataProtocol;
		// the display rows carry no mer_id: each row is its own group
		InfoItemGroupAdapter.InfoItemGroup group = new InfoItemGroupAdapter.InfoItemGroup(String.valueOf(mIndex++));
		String count = row.mPropertys.getStringValue("mer_number");
		DataContext dc = new DataContext(count, count);
		dc.setValue("display_count", count);
		dc.setValue("display_mark", row.remark);
		dc.setValue("time_limit", (Serializable)DisplayInfoItemGroupCreator.parseDeadline(row.mPropertys.getStringValue("deadline")));
		new SimpleFieldsItem(group.buildSubId("goods"), row.getDeclaredGoods())
			.setInfoItemViewProvider(new DisplayDetailViewProvider(getString(R.string.report_goods_remark), null))
			.setDataContext(dc)
			.addToBuild(group);
		return group;
	}
}
