/*
 * Builds a web-view fields item for a custom field from the creator uid, the field's alias, and
 * the field's "url" and "val" string properties.
 */
package com.garbenor.waiqing.ui.a.customfields;

import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.WebViewFieldsItem;

public class WebViewCustomFieldsItemCreator implements CustomFieldsManager.CustomFieldsItemCreator{

	@Override
	public FieldsItem onCreateCustomFieldsItem(CustomFields field,
			String createUid) {
		return new WebViewFieldsItem(createUid, field.getAlias(), field.getPropertys().getStringValue("url"),field.getPropertys().getStringValue("val"));
	}

}
