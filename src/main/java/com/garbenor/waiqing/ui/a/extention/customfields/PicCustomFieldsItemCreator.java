package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.utils.WUtils;

/**
 * A custom field of type "pic": a photo field, whose value is the JSON list of its pictures.
 */
public class PicCustomFieldsItemCreator implements CustomFieldsManager.CustomFieldsItemCreator{

	@Override
	public FieldsItem onCreateCustomFieldsItem(CustomFields cf, String id) {
		return new PhotoFieldsItem(id){
			@Override
			protected DataContext onCreateCustomFieldsDataContext(CustomFields cf, String value, ItemUIType type) {
				return value == null ? null : buildFindResult(readPhotos(WUtils.safeToJsonArray(value)));
			}
		};
	}
}
