/*
 * Builds the fill form for a display report. It registers the edit runner under the exhibit edit
 * code, plus plugins for the modify id and for copying the last exhibit detail. The form adds
 * optional cost and area fields, a remark and a code-photo field. The initial empty check ignores
 * cli_id. When patrol parameters exist, offline upload values copy area, remark, photo count, id
 * and cost into exhibit-prefixed keys.
 */
package com.garbenor.waiqing.ui.report.display;

import android.os.Bundle;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.http.SimpleModifyRunner;
import com.garbenor.waiqing.ui.ModifyIdProviderHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.SimpleFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.ReportFillPhotoActivity;
import com.garbenor.waiqing.ui.report.plugin.FillAutoCopyLastSubmitDataPlugin;

import java.util.HashMap;

public class DisplayFillActivity extends ReportFillPhotoActivity<Display>{
	
	@Override
	protected void onCreate(Bundle instance){
		super.onCreate(instance);
		// This code string matches what getModifyEventCode returns, so change both together.
		mEventManager.registerEventRunner("/reportedit/exhibitedit", 
				new SimpleModifyRunner(
						getModifyEventCode(), Display.class).setModifyItemFromParam(true));
		registerPlugin(new ModifyIdProviderHttpParamActivityPlugin());
		registerPlugin(new FillAutoCopyLastSubmitDataPlugin(
				"/reportdetail/exhibitdetail", Display.class));
	}
	
	@Override
	public void onAddFieldsItem() {
		super.onAddFieldsItem();
		
		new SimpleFieldsItem(
				"cost", R.string.report_display_fee)
			.setSimpleValuesDataContextCreator()
			.setUseEdit()
			.setCanEmpty(true)
			.addToBuild(this);
		
		new SimpleFieldsItem(
				"area", R.string.report_display_area)
			.setSimpleValuesDataContextCreator()
			.setUseEdit()
			.setCanEmpty(true)
			.addToBuild(this);
		
		addRemarkFillItem();
		
		new PhotoFieldsItem("pics")
			.setCodePhoto(true)
			.setSimplePhotoValuesDataContextCreator()
			.setUIParam(true)
			.addToBuild(this);
	}
	
	@Override
	protected boolean onInitCheckInfoItemEmpty() {
		// Current data is rebuilt only when the base check returns true. Removing cli_id means
		// that entry alone never makes the form count as filled. The result is true only if
		// another entry is non-empty.
		if(super.onInitCheckInfoItemEmpty()){
			HashMap<String, DataContext> map = buildCurrentDataContexts();
			map.remove("cli_id");
			return !isDataContextsEmpty(map);
		}
		return false;
	}
	
	public String getArea(){
		return getDataContextId("area");
	}
	
	@Override
	public void onBuildOfflineHttpValues(HashMap<String, String> values) {
		super.onBuildOfflineHttpValues(values);
		
		if(mPatrolParams != null){
			// exhibit_num is always 1 and the photo count is sent as a decimal string. exhibit_id
			// copies the "id" value stored by super.
			values.put("exhibit_num", "1");
			values.put("exhibit_area", getArea());
			values.put("exhibit_remark", getRemark());
			values.put("exhibit_pics_num", String.valueOf(getPhotoCount()));
			values.put("exhibit_id", values.get("id"));
			values.put("exhibit_cost", getDataContextId("cost"));
		}
	}
	
	@Override
	public int getBizType() {
		return 10;
	}
	
	@Override
	protected String getModifyEventCode() {
		return "/reportedit/exhibitedit";
	}
}
