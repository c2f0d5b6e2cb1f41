/*
 * Builds the fill-in form for a competitor report. On create it registers add and edit runners
 * under the same codes its getters return, then plugins that supply the modify id and copy data
 * from the last submitted competitor detail. The form adds a brand edit field, a remark item and a
 * photo field. When patrol parameters exist, offline upload values also carry the brand and record
 * id under competitor-specific keys.
 */
package com.garbenor.waiqing.ui.report.compete;

import android.os.Bundle;

import com.garbenor.waiqing.http.SimpleAddRunner;
import com.garbenor.waiqing.http.SimpleModifyRunner;
import com.garbenor.waiqing.ui.ModifyIdProviderHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.ReportFillPhotoActivity;
import com.garbenor.waiqing.ui.report.plugin.FillAutoCopyLastSubmitDataPlugin;

import java.util.HashMap;

public class CompeteFillActivity extends ReportFillPhotoActivity<Compete>{
	
	@Override
	protected void onCreate(Bundle instance){
		super.onCreate(instance);
		// This code string matches what getAddEventCode returns, so change both together.
		mEventManager.registerEventRunner("/reportups/competeadd", 
				new SimpleAddRunner(getAddEventCode(), null));
		mEventManager.registerEventRunner("/reportedit/competeedit", 
				new SimpleModifyRunner(
						getModifyEventCode(), Compete.class).setModifyItemFromParam(true));
		registerPlugin(new ModifyIdProviderHttpParamActivityPlugin());
		registerPlugin(new FillAutoCopyLastSubmitDataPlugin(
				"/reportdetail/competedetail", Compete.class));
	}
	
	@Override
	public void onAddFieldsItem() {
		// Custom fields are switched on before super adds the base items.
		setUseCustomFields();
		super.onAddFieldsItem();
		
		new SimpleFieldsItem(
				"brand", R.string.report_compete_brand)
			.setSimpleValuesDataContextCreator()
			.setUseEdit()
			.addToBuild(this);
		
		addRemarkFillItem();
		
		new PhotoFieldsItem("pics")
			.setSimplePhotoValuesDataContextCreator()
			.setUIParam(true)
			.setName(R.string.add_photo)
			.addToBuild(this);
	}
	
	@Override
	public void onBuildOfflineHttpValues(HashMap<String, String> values) {
		super.onBuildOfflineHttpValues(values);
		
		if(mPatrolParams != null){
			// The brand's data context id becomes compete_name, and compete_num is always 1.
			// compete_id copies whatever super stored under "id", which is null if super stored
			// nothing there.
			values.put("compete_name", getDataContextId("brand"));
			values.put("compete_num", "1");
			values.put("compete_id", values.get("id"));
		}
	}
	
	@Override
	protected String getAddEventCode() {
		return "/reportups/competeadd";
	}
	
	@Override
	public int getBizType() {
		return 11;
	}
	
	@Override
	protected String getModifyEventCode() {
		return "/reportedit/competeedit";
	}
	
	@Override
	protected boolean onInitCheckInfoItemEmpty() {
		return true;
	}
}
