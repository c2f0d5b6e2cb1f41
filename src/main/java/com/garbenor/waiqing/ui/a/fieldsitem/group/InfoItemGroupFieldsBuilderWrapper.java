package com.garbenor.waiqing.ui.a.fieldsitem.group;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.waiqing.activity.fun.FieldsBaseActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapterCreator;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.ui.a.fieldsitem.build.CustomFieldsBuilder;
import com.garbenor.waiqing.ui.a.fieldsitem.build.FieldsBuilderWrapper;

/**
 * Builds the fields of one InfoItemGroup into the group's own InfoItemAdapter when handed to
 * FieldsBuildHandler.loadCustomFields. The group's fields are always built, first; the custom
 * fields loaded with it that are the company's own are added to the group under the group's sub
 * ids (custom field "remark" becomes buildSubId("remark")).
 */
public class InfoItemGroupFieldsBuilderWrapper extends FieldsBuilderWrapper{
	
	private InfoItemGroupAdapter.InfoItemGroup mGroup;

	public InfoItemGroupFieldsBuilderWrapper(final FieldsBaseActivity activity, 
			final InfoItemGroupAdapter.InfoItemGroup group) {
		super(new CustomFieldsBuilder(activity, new SectionAdapter()).setInfoItemAdapterCreator(new InfoItemAdapterCreator() {
			@Override
			public InfoItemAdapter onCreateInfoItemAdapter() {
				if(group.getInfoItemAdapter() == null){
					group.setInfoItemAdapter(activity.createInfoItemAdapter());
				}
				return group.getInfoItemAdapter();
			}
		}));
		mGroup = group;
		for(FieldsItem item : group.getFieldsItems()){
			super.addWaitBuildFieldsItem(item);
		}
		super.topWaitBuildFieldsItem();
	}
	
	@Override
	public String onModifyId(String oldId) {
		return mGroup.buildSubId(oldId);
	}
}
