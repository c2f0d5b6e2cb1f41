/*
 * Fills in a visit summary on the photo report fill screen. The add and modify codes come from the
 * two getters, and onCreate registers a runner for each. The rows after the base ones are the
 * summary text and a "pics" photo field.
 */
package com.garbenor.waiqing.ui.report.summary;

import android.os.Bundle;

import com.garbenor.waiqing.http.SimpleAddRunner;
import com.garbenor.waiqing.http.SimpleModifyRunner;
import com.garbenor.waiqing.ui.ModifyIdProviderHttpParamActivityPlugin;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.ui.common_module.R;
import com.garbenor.waiqing.ui.report.ReportFillPhotoActivity;

/**
 * Fill screen of a visit summary (fun 29): the client, the summary and photos, sent to
 * /reportups/summaadd (/reportedit/summaedit when modifying).
 */
public class SummaryFillActivity extends ReportFillPhotoActivity<Summary>{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both runners take their codes from the getters below, so changing a getter changes its
		// runner as well. setModifyItemFromParam(true) is set only on the modify runner.
		mEventManager.registerEventRunner(getAddEventCode(), new SimpleAddRunner(getAddEventCode(), null));
		mEventManager.registerEventRunner(getModifyEventCode(), 
				new SimpleModifyRunner(getModifyEventCode(), Summary.class).setModifyItemFromParam(true));
		// This plugin is registered after the two runners, in the same onCreate.
		registerPlugin(new ModifyIdProviderHttpParamActivityPlugin());
	}
	
	@Override
	public void onAddFieldsItem() {
		super.onAddFieldsItem();
		// The summary text uses the remark fill row, shown under the summary label.
		addRemarkFillItem(R.string.report_summary);
		// The photos come after the summary, under the "pics" key, with the add-photo label.
		new PhotoFieldsItem("pics")
			.setSimplePhotoValuesDataContextCreator()
			.setUIParam(true)
			.setName(R.string.add_photo)
			.addToBuild(this);
	}
	
	@Override
	protected String getAddEventCode() {
		return "/reportups/summaadd";
	}
	
	@Override
	protected String getModifyEventCode() {
		return "/reportedit/summaedit";
	}
}
