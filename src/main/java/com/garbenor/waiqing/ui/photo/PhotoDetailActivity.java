package com.garbenor.waiqing.ui.photo;

import android.text.TextUtils;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.infoitem.displayer.ShowNoDisplayer;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.LocationFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.TwoParamValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.ReportDetailActivity;

/**
 * A photo report's detail (fun 18, the "id" extra): its type, place, client, reporter and time,
 * remark and pictures, loaded from /photo/detail; it is modified in PhotoFillActivity
 * (/photo/edit) and deleted with /photo/del.
 */
public class PhotoDetailActivity extends ReportDetailActivity{

	@Override
	protected void onInitParams() {
		super.onInitParams();
		// The function's URL provider names only the add path.
		detail_url = "/photo/detail";
		code_modify = "/photo/edit";
		code_delete = "/photo/del";
		detailDataClazz = Photo.class;
		toFillClazz = PhotoFillActivity.class;
		mInfoItemUName = R.string.photo_uname;
		mInfoItemTime = R.string.photo_time;
	}

	@Override
	public void onAddFieldsItem() {
		new SimpleFieldsItem("photo_type_id", R.string.type)
			.setValuesDataContextCreator(new TwoParamValuesDataContextCreator("photo_type_id", "photo_type_name"))
			.setInfoItemBuilder(new FieldsItem.InfoItemBuilder().infoItemDisplayer(new ShowNoDisplayer()))
			.addToBuild(this);
		new LocationFieldsItem(mInfoItemLocationId).setSimpleValuesDataContextCreator().addToBuild(this);
		
		ClientManageUtils.createClientDetailFieldsItem(getItemUIType(),"name").addToBuild(this);
		
		addUnameAndTimeFields();
		
		new SimpleFieldsItem("remark",R.string.photo_remark).setSimpleValuesDataContextCreator().addToBuild(this);
		new PhotoFieldsItem("photo")
			.setSimplePhotoValuesDataContextCreator()
			.addToBuild(this);
	}

	@Override
	public void updateItem(String id, DataContext dataContext) {
		super.updateItem(id, dataContext);
		// A photo taken at no client hides the client row.
		if("cli_id".equals(id)){
			getFieldsItem(id).setIsShow(dataContext!=null&&!TextUtils.isEmpty(dataContext.getId()));
		}
	}
}
