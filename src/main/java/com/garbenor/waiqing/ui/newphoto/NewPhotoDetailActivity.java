/*
 * Shows the detail screen for a photo-upload record by reusing the report detail screen and
 * changing only its title, its endpoint and the rows it lists. onInitParams points the parent at
 * the record detail endpoint and the NewPhoto data class. onAddFieldsItem then declares the rows
 * in display order: type, location, customer, uploader and time, remark and photo. updateItem
 * hides the customer row when the record has no customer.
 */
package com.garbenor.waiqing.ui.newphoto;

import android.text.TextUtils;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.TwoParamValuesDataContextCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.LocationFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.infoitem.displayer.ShowNoDisplayer;
import com.garbenor.waiqing.ui.clientmanage.ClientManageUtils;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.ReportDetailActivity;
import com.garbenor.waiqing.utils.WUtils;

public class NewPhotoDetailActivity extends ReportDetailActivity{

	@Override
	public String getTitleText() {
		// The title is the function name followed by the detail string, while getTitleTag returns
		// the function name alone.
		return WUtils.getString(R.string.fun_newcameraupload) + getString(R.string.detail);
	}

	@Override
	protected String getTitleTag() {
		return WUtils.getString(R.string.fun_newcameraupload);
	}

	@Override
	protected void onInitParams() {
		super.onInitParams();
		detail_url = "/takepictures/record/detail";
		detailDataClazz = NewPhoto.class;
		// After a successful modify, the screen stays open instead of jumping to a list screen.
		ifJumpListActivityOnModifySuccess = false;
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
		
		if("cli_id".equals(id)){
			// The customer row is shown only when a context with a non-empty id came back, so a
			// null context or an empty id hides it.
			getFieldsItem(id).setIsShow(dataContext!=null&&!TextUtils.isEmpty(dataContext.getId()));
		}
	}
	
}
