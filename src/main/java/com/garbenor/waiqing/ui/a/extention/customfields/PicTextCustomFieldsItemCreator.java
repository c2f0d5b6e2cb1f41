package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.DataContext;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;
import com.garbenor.waiqing.ui.a.fieldsitem.photo.PhotoFieldsItem;
import com.garbenor.waiqing.utils.WUtils;

import org.json.JSONObject;

/**
 * A custom field of type "pic_and_textarea": a photo field with a text typed above its photos
 * (EditAndPhotoCustomFieldsHandler keeps the text, EditAndPhotoCustomFieldsViewProvider shows
 * both). Its value is an object of its text and the JSON list of its pictures under its key.
 */
public class PicTextCustomFieldsItemCreator implements CustomFieldsManager.CustomFieldsItemCreator{

	@Override
	public FieldsItem onCreateCustomFieldsItem(CustomFields cf, String id) {
		PhotoFieldsItem item = new PhotoFieldsItem(id){
			@Override
			protected InfoItem onBuildInfoItem(ItemUIType type) {
				return super.onBuildInfoItem(type).viewProvider(new EditAndPhotoCustomFieldsViewProvider(null));
			}
			
			@Override
			protected DataContext onCreateCustomFieldsDataContext(CustomFields cf, String value, ItemUIType type) {
				JSONObject jo = value == null ? null : WUtils.safeToJsonObject(value);
				if(jo == null){
					return null;
				}
				DataContext dc = buildFindResult(readPhotos(jo.optJSONArray(getHttpKey())));
				dc.id = dc.showString = jo.optString("text");
				return dc;
			}
		};
		item.setPhotoFillItemHandler(new EditAndPhotoCustomFieldsHandler(cf));
		return item;
	}
}
