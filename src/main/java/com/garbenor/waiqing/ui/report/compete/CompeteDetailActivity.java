package com.garbenor.waiqing.ui.report.compete;

import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.TimeValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.build.CustomFieldsBuilder;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.Report;
import com.garbenor.waiqing.ui.report.ReportDetailActivity;

/**
 * Detail of a competitor report (fun 23): the client, the brand, the remark, the pictures and the
 * function's other fields, as the report brings them with their values (ext_field), then who and
 * when, read from /reportdetail/competedetail; modified in CompeteFillActivity, deleted with
 * /reportdel/competedel.
 */
public class CompeteDetailActivity extends ReportDetailActivity{
	
	@Override
	protected void onInitParams() {
		super.onInitParams();
		detail_url = "/reportdetail/competedetail";
		code_modify = "/reportedit/competeedit";
		code_delete = "/reportdel/competedel";
		detailDataClazz = Compete.class;
	}
	
	@Override
	public void onAddFieldsItem() {
		setDefaultCustomFieldsListener(new CustomFieldsBuilder(this, getInfoItemSectionAdapter()));
		ClientManageUtils.createClientDetailFieldsItem(getItemUIType(), "name").addToBuild(this);
		new SimpleFieldsItem("brand", R.string.report_compete_brand)
			.setSimpleValuesDataContextCreator()
			.addToBuild(this);
		new SimpleFieldsItem("remark", R.string.remark)
			.setSimpleValuesDataContextCreator()
			.addToBuild(this);
		new PhotoFieldsItem("pics")
			.setSimplePhotoValuesDataContextCreator()
			.addToBuild(this);
		// who and when follow the function's fields
		new SimpleFieldsItem("uname", mInfoItemUName)
			.setSimpleValuesDataContextCreator()
			.addToBuildBottom(this);
		new SimpleFieldsItem("time", mInfoItemTime)
			.setValuesDataContextCreator(new TimeValuesDataContextCreator("time"))
			.addToBuildBottom(this);
	}
	
	@Override
	public void onUpdateUI(Report item) {
		notifySetCustomFieldsHandler(item.ext_field, getInfoItemSectionAdapter());
	}
}
