/*
 * Forwards every listener callback unchanged to a delegate held in mWrapper. The three callbacks
 * that carry a fieldsId (onAddCustomFields, onAddSystemFields and onCustomFieldsUnuse) first pass
 * it through onModifyId, which returns it as is here, so a subclass can rewrite those ids while
 * all other calls go straight through. The delegate can be swapped at any time with the setter.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import android.widget.BaseAdapter;

import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;

import java.util.List;

public class CustomFieldsListenerWrapper extends CustomFieldsHandler.CustomFieldsListener{
	
	/**
	 * Each method dereferences this without a null check, so it must be set before the first
	 * callback arrives or a NullPointerException follows.
	 */
	private CustomFieldsHandler.CustomFieldsListener mWrapper;
	
	public CustomFieldsListenerWrapper(CustomFieldsHandler.CustomFieldsListener wrapper){
		mWrapper = wrapper;
	}
	
	/**
	 * Calls made after this go to the new delegate, so swapping it mid-build splits the calls
	 * between two listeners.
	 */
	public void setCustomFieldsListenerWrapper(CustomFieldsHandler.CustomFieldsListener wrapper){
		mWrapper = wrapper;
	}

	@Override
	public void onAddCustomFields(CustomFieldsHandler handler, CustomFields cf,
			String fieldsId) {
		// Unlike the item-building calls below, the id is rewritten by onModifyId before it is
		// forwarded.
		mWrapper.onAddCustomFields(handler, cf, onModifyId(fieldsId));
	}

	@Override
	public void addAdapterToSection(BaseAdapter adapter) {
		mWrapper.addAdapterToSection(adapter);
	}

	@Override
	public void addWaitBuildFieldsItem(FieldsItem fi) {
		mWrapper.addWaitBuildFieldsItem(fi);
	}

	@Override
	public void buildFieldsItems() {
		mWrapper.buildFieldsItems();
	}

	@Override
	public void buildBottomFieldsItems(List<CustomFields> customFields) {
		mWrapper.buildBottomFieldsItems(customFields);
	}

	@Override
	public void topWaitBuildFieldsItem() {
		mWrapper.topWaitBuildFieldsItem();
	}

	@Override
	public void buildTopFieldsItems(List<CustomFields> customFields) {
		mWrapper.buildTopFieldsItems(customFields);
	}

	@Override
	public void onAddSystemFields(CustomFieldsHandler handler, CustomFields cf,
			String fieldsId, boolean top) {
		mWrapper.onAddSystemFields(handler, cf, onModifyId(fieldsId), top);
	}

	@Override
	public void onCustomFieldsUnuse(CustomFieldsHandler handler,
			CustomFields cf, String fieldsId) {
		mWrapper.onCustomFieldsUnuse(handler, cf, onModifyId(fieldsId));
	}

	@Override
	public void addWaitBuildFieldsItemBottom(FieldsItem fi) {
		mWrapper.addWaitBuildFieldsItemBottom(fi);
	}

	@Override
	public List<FieldsItem> getAllFieldsItem() {
		return mWrapper.getAllFieldsItem();
	}

	@Override
	public FieldsItem findFieldsItem(String itemId) {
		return mWrapper.findFieldsItem(itemId);
	}
	
	/**
	 * Identity hook; an override changes the fieldsId in the three add/unuse callbacks only, not
	 * the itemId passed to findFieldsItem.
	 */
	public String onModifyId(String id){
		return id;
	}
	
	/**
	 * Gives callers access to the listener behind this wrapper.
	 */
	public CustomFieldsHandler.CustomFieldsListener getWrapperListener(){
		return mWrapper;
	}

}
