/*
 * Fill-screen listener that passes each custom field to CustomFieldsManager, which adds its fill
 * items for the fill activity into the pending adapter.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.waiqing.activity.fun.FillActivity;

public class FillCustomFieldsListener extends BaseCustomFieldsListener{

	private FillActivity mActivity;
	public FillCustomFieldsListener(FillActivity activity,SectionAdapter sa) {
		super(activity,sa);
		mActivity = activity;
	}
	
	@Override
	public void onAddCustomFields(CustomFieldsHandler handler, 
			CustomFields cf,String id) {
		CustomFieldsManager.getInstance().addCustomFields(
				mActivity, getWaitBuildInfoItemAdapter(), cf, id);
	}
}
