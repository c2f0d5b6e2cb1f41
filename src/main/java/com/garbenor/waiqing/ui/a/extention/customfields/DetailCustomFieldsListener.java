/*
 * Detail-screen listener that turns each custom field into a fields item and builds its detail
 * rows into the pending adapter, optionally filling in the field's value at once.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.adapter.SectionAdapter;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.ItemUIType;

public class DetailCustomFieldsListener extends BaseCustomFieldsListener{

	/**
	 * When true, each added item is given the field's value in onAddCustomFields; set through the
	 * chaining setter and false by default.
	 */
	private boolean mIsSetValueWhenAddCustomFields;
	
	public DetailCustomFieldsListener(FieldsBaseActivity activity, SectionAdapter sa) {
		super(activity, sa);
	}

	public DetailCustomFieldsListener setIsSetValueWhenAddCustomFields(boolean b){
		mIsSetValueWhenAddCustomFields = b;
		return this;
	}
	
	@Override
	public void onAddCustomFields(CustomFieldsHandler handler, 
			CustomFields cf,String id) {
		FieldsItem fi = CustomFieldsManager.getInstance().createCustomFieldsItem(cf, id);
		fi.buildInfoItems(getActivity(), getWaitBuildInfoItemAdapter(), ItemUIType.Detail);
		if(mIsSetValueWhenAddCustomFields){
			fi.updateFieldsItemValue(getActivity(), ItemUIType.Detail, cf);
		}
	}
}
