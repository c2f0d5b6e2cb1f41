package com.garbenor.waiqing.ui.report.compete;

import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.ReportDetailActivity;

/**
 * Detail of a competitor report (fun 23): the client, the brand, the remark, the pictures, who
 * and when, read from /reportdetail/competedetail; modified in CompeteFillActivity, deleted with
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
		addUnameAndTimeFields();
	}
}
