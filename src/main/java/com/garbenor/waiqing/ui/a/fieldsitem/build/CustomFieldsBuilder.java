package com.garbenor.waiqing.ui.a.fieldsitem.build;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.activity.fun.FillActivity;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.extention.customfields.CustomFieldsManager;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;

/**
 * A BaseFieldsBuilder that also builds the company's own (non-system) custom fields, each as the
 * FieldsItem its type's creator makes (CustomFieldsManager), in the custom fields' order.
 */
public class CustomFieldsBuilder extends BaseFieldsBuilder{

	public CustomFieldsBuilder(FieldsBaseActivity activity, SectionAdapter sectionAdapter) {
		super(activity, sectionAdapter);
	}

	@Override
	public void onAddCustomFields(FieldsBuildHandler helper, CustomFields cf, String id) {
		super.onAddCustomFields(helper, cf, id);
		// on a form, added as CustomFieldsManager adds a company field: its value is also kept with it
		// ("ext_field") in an offline build or a draft
		if(getActivity() instanceof FillActivity){
			CustomFieldsManager.getInstance().addCustomFields((FillActivity)getActivity(), getWaitBuildInfoItemAdapter(), cf, id);
			return;
		}
		FieldsItem item = CustomFieldsManager.getInstance().createCustomFieldsItem(cf, id);
		getActivity().onBuildFieldsItem(item, getWaitBuildInfoItemAdapter());
	}
}
