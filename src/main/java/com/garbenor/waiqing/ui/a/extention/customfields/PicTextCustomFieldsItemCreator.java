package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;

/**
 * A custom field of type "pic_and_textarea": a photo field with a text typed above its photos
 * (EditAndPhotoCustomFieldsHandler keeps the text, EditAndPhotoCustomFieldsViewProvider shows
 * both).
 */
public class PicTextCustomFieldsItemCreator implements CustomFieldsManager.CustomFieldsItemCreator{

	@Override
	public FieldsItem onCreateCustomFieldsItem(CustomFields cf, String id) {
		PhotoFieldsItem item = new PhotoFieldsItem(id){
			@Override
			protected InfoItem onBuildInfoItem(ItemUIType type) {
				return super.onBuildInfoItem(type).viewProvider(new EditAndPhotoCustomFieldsViewProvider(null));
			}
		};
		item.setPhotoFillItemHandler(new EditAndPhotoCustomFieldsHandler(cf));
		return item;
	}
}
