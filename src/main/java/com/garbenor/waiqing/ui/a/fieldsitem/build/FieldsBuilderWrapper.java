/*
 * Delegates every method to the wrapped builder. Only the ids passed to the three custom-fields
 * callbacks go through onModifyId first, so a subclass that overrides it changes the ids the
 * wrapped builder sees while item lists, adapters and section calls pass through untouched.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.build;

import android.widget.BaseAdapter;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;

import java.util.List;

/**
 * Passes every call on to another FieldsBuilder; subclasses change what they need, e.g. the ids
 * of the items (onModifyId).
 */
public class FieldsBuilderWrapper extends FieldsBuildHandler.FieldsBuilder{
	
	/**
	 * The builder all calls go to, set once by the constructor.
	 */
	private FieldsBuildHandler.FieldsBuilder mWrapper;
	
	public FieldsBuilderWrapper(FieldsBuildHandler.FieldsBuilder builder){
		mWrapper = builder;
	}
	
	/**
	 * The id an item of the wrapped builder gets (unchanged here).
	 */
	public String onModifyId(String oldId){
		// A subclass returning "g-" + oldId makes a field "cost" reach the wrapped builder as
		// "g-cost".
		return oldId;
	}

	@Override
	public void buildFieldsItems(FieldsBuildHandler helper) {
		mWrapper.buildFieldsItems(helper);
	}
	
	@Override
	public List<FieldsItem> getAllFieldsItem() {
		return mWrapper.getAllFieldsItem();
	}
	
	@Override
	public void addWaitBuildFieldsItem(FieldsItem item) {
		mWrapper.addWaitBuildFieldsItem(item);
	}
	
	@Override
	public void addWaitBuildFieldsItemBottom(FieldsItem item) {
		mWrapper.addWaitBuildFieldsItemBottom(item);
	}
	
	@Override
	public void topWaitBuildFieldsItem() {
		mWrapper.topWaitBuildFieldsItem();
	}

	@Override
	public void onAddCustomFields(FieldsBuildHandler helper, CustomFields cf, String id) {
		// Only the id is changed; the helper and CustomFields go through as they came.
		mWrapper.onAddCustomFields(helper, cf, onModifyId(id));
	}
	
	@Override
	public void onCustomFieldsUnuse(FieldsBuildHandler helper, CustomFields cf, String id) {
		mWrapper.onCustomFieldsUnuse(helper, cf, onModifyId(id));
	}

	@Override
	public void onAddSystemFields(FieldsBuildHandler helper, CustomFields cf, String id,
			boolean isAfter) {
		// isAfter passes through unchanged.
		mWrapper.onAddSystemFields(helper, cf, onModifyId(id), isAfter);
	}
	
	@Override
	public void addAdapterToSection(BaseAdapter adapter) {
		mWrapper.addAdapterToSection(adapter);
	}
	
	@Override
	public void buildTopFieldsItems(FieldsBuildHandler helper, List<CustomFields> listCustomFields) {
		mWrapper.buildTopFieldsItems(helper, listCustomFields);
	}
	
	@Override
	public void buildBottomFieldsItems(List<CustomFields> listCustomFields) {
		mWrapper.buildBottomFieldsItems(listCustomFields);
	}

	@Override
	public InfoItemAdapter createInfoItemAdapter() {
		// The adapter is the wrapped builder's; the wrapper adds no adapter of its own.
		return mWrapper.createInfoItemAdapter();
	}
}
