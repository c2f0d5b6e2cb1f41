/*
 * Wraps plugins for a custom field. Only fill value providers are wrapped, so their values are
 * nested under the field's name; for any other plugin type it returns null.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;

public class CustomFieldsHttpProvierWrapCallback implements FieldsBaseActivity.PluginWrapCallback{

	private CustomFields mFields;
	
	public CustomFieldsHttpProvierWrapCallback(CustomFields cf) {
		mFields = cf;
	}
	
	@Override
	public Object onWrapPlugin(String id, Class<?> clsPlugin, Object plugin) {
		// Compares the exact class, so only plugins registered as FillDataContextHttpValueProvider
		// itself are wrapped, not subtypes.
		if(clsPlugin == FillActivity.FillDataContextHttpValueProvider.class){
			return new CustomFieldsFillHttpProviderWrapper(mFields, (FillActivity.FillDataContextHttpValueProvider)plugin);
		}
		return null;
	}

}
