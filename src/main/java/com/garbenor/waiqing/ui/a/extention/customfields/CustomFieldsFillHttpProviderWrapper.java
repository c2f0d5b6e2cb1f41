/*
 * Wraps another fill value provider. The wrapped provider writes into a scratch Propertys, and the
 * collected result is then stored as one JSON object under the custom field's name.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.Propertys;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.activity.fun.FillDataContextHttpProviderWrapper;

public class CustomFieldsFillHttpProviderWrapper extends FillDataContextHttpProviderWrapper{

	private CustomFields 	mFields;
	private Propertys 		mTemps = new Propertys();
	
	public CustomFieldsFillHttpProviderWrapper(CustomFields cf, FillActivity.FillDataContextHttpValueProvider wrapper) {
		super(wrapper);
		mFields = cf;
	}
	
	@Override
	public void onBuildFillHttpValue(String itemId, DataContext dc,	Propertys propertys) {
		// The scratch container is reused, so it is cleared first to keep values from a previous
		// call out of this one.
		mTemps.clear();
		mWrapper.onBuildFillHttpValue(itemId, dc, mTemps);
		propertys.put(mFields.name, mTemps.getJSONObject());
	}
}
