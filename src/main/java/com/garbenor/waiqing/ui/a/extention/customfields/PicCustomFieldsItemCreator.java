/*
 * Creates the row object for a "pic" custom field: a plain PhotoFieldsItem under the id it is
 * handed, with no text handler or custom view added.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;

/**
 * A custom field of type "pic": a photo field.
 */
public class PicCustomFieldsItemCreator implements CustomFieldsManager.CustomFieldsItemCreator{

	@Override
	public FieldsItem onCreateCustomFieldsItem(CustomFields cf, String id) {
		return new PhotoFieldsItem(id);
	}
}
