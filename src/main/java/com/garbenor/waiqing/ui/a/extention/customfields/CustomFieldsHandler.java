/*
 * Turns a list of custom field definitions into form items through listener callbacks. A load
 * marks the listener's hash code and then calls top, then each field in order, then bottom. Used
 * fields may also be built again under extra item ids that were registered under the field's name.
 * The relations are read during the loop, so addRelationIds must be called before loading.
 */
package com.garbenor.waiqing.ui.a.extention.customfields;

import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import android.util.SparseIntArray;
import android.widget.BaseAdapter;

import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.map.MultiValueMap;

public final class CustomFieldsHandler {
	
	/**
	 * These are the listeners loaded by the one-argument loadCustomFields.
	 */
	private List<CustomFieldsListener>	mCustomFieldsListeners = new ArrayList<CustomFieldsListener>();
	
	/**
	 * This is the listener whose load started last; it is set once per load and never cleared.
	 */
	private CustomFieldsListener		mBuildingListener;
	
	/**
	 * Maps a field name (alias) to extra item ids; it is created on first use, and repeated puts
	 * add ids rather than replace them.
	 */
	private MultiValueMap<String, String> 	mMapRelationIds;
	/**
	 * Stores each loaded listener's hash code as both key and value, so a nonzero get means that
	 * listener was loaded before.
	 */
	private SparseIntArray 					mMapLoadedListener = new SparseIntArray();
	
	public void addRelationIds(String aliasId,String itemId){
		if(mMapRelationIds == null){
			mMapRelationIds = new MultiValueMap<String, String>();
		}
		mMapRelationIds.put(aliasId, itemId);
	}
	
	public void addCustomFieldsListener(CustomFieldsListener listener){
		if(listener != null){
			mCustomFieldsListeners.add(listener);
		}
	}
	
	/**
	 * Searches the item ids (values), not the aliases, and gives false before any relation exists.
	 */
	public final boolean isRelationedId(String itemId){
		return mMapRelationIds == null ? false : mMapRelationIds.containsValue(itemId);
	}
	
	/**
	 * The listener that started loading last takes precedence over the passed one.
	 */
	public void addAdapterToSection(BaseAdapter adapter,CustomFieldsListener listener){
		if(mBuildingListener != null){
			mBuildingListener.addAdapterToSection(adapter);
		}else if(listener != null){
			listener.addAdapterToSection(adapter);
		}
	}
	
	public void loadCustomFields(List<CustomFields> customFieldsList){
		for(CustomFieldsListener l : mCustomFieldsListeners){
			internalLoadCustomFields(customFieldsList, l);
		}
	}
	
	public void loadCustomFields(List<CustomFields> customFieldsList,CustomFieldsListener listener){
		internalLoadCustomFields(customFieldsList, listener);
	}
	
	private void internalLoadCustomFields(List<CustomFields> customFieldsList,CustomFieldsListener listener){
		int code = listener.hashCode();
		// A listener whose hash code is already recorded is skipped, even one added to the list
		// again.
		if(mMapLoadedListener.get(code) == 0){
			mMapLoadedListener.put(code, code);
			mBuildingListener = listener;
			// When the list is empty, only buildFieldsItems runs and top and bottom are skipped,
			// but the listener stays marked as loaded.
			if(WUtils.isCollectionEmpty(customFieldsList)){
				listener.buildFieldsItems();
				return;
			}
			
			listener.buildTopFieldsItems(customFieldsList);
			
			for(CustomFields cf : customFieldsList){
				if(cf.is_use){
					
					buildCustomFields(cf, cf.name, false,listener);
				
					if(mMapRelationIds != null){
						Collection<String> relations = mMapRelationIds.getCollection(cf.name);
						if(relations != null){
							for(String relation : relations){
								// Each relation id builds the same definition once more, with
								// bRelation true.
								buildCustomFields(cf, relation,true,listener);
							}
						}
					}
				}else{
					// Unused fields skip their relation ids as well.
					listener.onCustomFieldsUnuse(this, cf, cf.name);
				}
			}
			listener.buildBottomFieldsItems(customFieldsList);
		}
	}
	
	private void buildCustomFields(CustomFields cf,String itemId,boolean bRelation,CustomFieldsListener listener){
		if(cf.is_system){
			listener.onAddSystemFields(this, cf, itemId, bRelation);
		}else{
			// Custom fields pass the item id, so relation ids reach onAddCustomFields too.
			listener.onAddCustomFields(this, cf, itemId);
		}
	}
	
	/**
	 * Only the two add callbacks must be implemented; every other method defaults to doing nothing
	 * or returning null.
	 */
	public abstract static class CustomFieldsListener{
		/**
		 * 自定义字段
		 */
		public abstract void onAddCustomFields(CustomFieldsHandler handler,CustomFields cf,String id);
		/**
		 * 系统字段
		 */
		public abstract void onAddSystemFields(CustomFieldsHandler handler,CustomFields cf,String id,boolean bRelation);
		/**
		 * 执行addAdapterToSection，可重写此方法
		 */
		public void addAdapterToSection(BaseAdapter adapter){}
		public void addWaitBuildFieldsItem(FieldsItem fi){}
		public void buildFieldsItems(){}
		public void buildTopFieldsItems(List<CustomFields> cfs){}
		public void topWaitBuildFieldsItem(){}
		public void buildBottomFieldsItems(List<CustomFields> cfs){}
		public void addWaitBuildFieldsItemBottom(FieldsItem fi){}
		public List<FieldsItem> getAllFieldsItem(){return null;}
		public FieldsItem findFieldsItem(String itemId){return null;}
		public void onCustomFieldsUnuse(CustomFieldsHandler handler,CustomFields cf,String itemId){}
	}
}
