/*
 * Picks the fields item for a divider custom field: a blank item when the field has no alias, a
 * divider otherwise.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import android.text.TextUtils;

import com.garbenor.waiqing.ui.a.fieldsitem.BlankFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.DividerFieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;

public class DividerCustomFieldsItemCreator implements CustomFieldsManager.CustomFieldsItemCreator{

	@Override
	public FieldsItem onCreateCustomFieldsItem(CustomFields cf,String id) {
		// Both a null and an empty alias give the blank item.
		String alias = cf.getAlias();
		return TextUtils.isEmpty(alias) ? new BlankFieldsItem(id) : 
			new DividerFieldsItem(id);
	}

}
