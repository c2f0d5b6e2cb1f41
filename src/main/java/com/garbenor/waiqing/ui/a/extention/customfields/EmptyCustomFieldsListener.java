/*
 * No-op listener: both callbacks ignore the field, so no items are built for system or custom
 * fields.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;

public class EmptyCustomFieldsListener extends CustomFieldsHandler.CustomFieldsListener{

	@Override
	public void onAddSystemFields(CustomFieldsHandler handler, 
			CustomFields cf, String id, boolean bRelation) {
		
	}
	
	@Override
	public void onAddCustomFields(CustomFieldsHandler handler, 
			CustomFields cf, String id) {
		
	}
}
