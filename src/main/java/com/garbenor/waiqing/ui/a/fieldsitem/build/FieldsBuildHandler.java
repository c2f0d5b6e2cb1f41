/*
 * Runs a FieldsBuilder through a build pass and holds the id maps that tie fields together: before
 * ids build ahead of a field and relation ids after it. With a custom field list, the builder
 * builds its top items, then each used field in list order through its before ids, itself and its
 * relation ids, reporting unused ones, and then its bottom items. With no list, the builder builds
 * its own queues. A stack of running builders sends added adapters to the innermost one, and each
 * builder's hash code is loaded at most once.
 */
package com.garbenor.waiqing.ui.a.fieldsitem.build;

import android.util.SparseIntArray;
import android.widget.BaseAdapter;

import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.ui.a.customfields.CustomFields;
import com.garbenor.waiqing.ui.a.fieldsitem.FieldsItem;
import com.garbenor.waiqing.utils.WUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.map.MultiValueMap;

public final class FieldsBuildHandler {

	private FieldsBuilder mCustomFieldsListener;
	
	/**
	 * When false, non-system fields skip onAddCustomFields; system fields are still built.
	 */
	private boolean mLoadCustomFields = true;
	private List<FieldsBuilder> mBuildingListener = new ArrayList<FieldsBuilder>();
	private SparseIntArray mMapLoadedListener = new SparseIntArray();
	
	/**
	 * Commons MultiValueMap: each key holds a collection, and a repeated put appends another id.
	 */
	private MultiValueMap<String, String> mMapRelationIds;
	private MultiValueMap<String, String> mMapBeforeIds;

	public void setLoadCustomFields(boolean load){
		mLoadCustomFields = load;
	}
	
	public void addRelationIds(String id,String otherId){
		if(mMapRelationIds == null){
			mMapRelationIds = new MultiValueMap<String, String>();
		}
		mMapRelationIds.put(id, otherId);
	}
	
	public void addBeforeId(String id,String otherId){
		if(mMapBeforeIds == null){
			mMapBeforeIds = new MultiValueMap<String, String>();
		}
		mMapBeforeIds.put(id, otherId);
	}
	
	public void setCustomFieldsListener(FieldsBuilder l){
		mCustomFieldsListener = l;
	}
	
	/**
	 * True if the id appears as a relation of any field.
	 */
	public final boolean isRelationedId(String id){
		if(mMapRelationIds == null){
			return false;
		}
		return mMapRelationIds.containsValue(id);
	}
	
	/**
	 * Never returns null, so callers iterate without checks.
	 */
	public final Collection<String> getRelationIds(String id){
		if(mMapRelationIds == null){
			return Collections.emptyList();
		}
		Collection<String> collection = mMapRelationIds.getCollection(id);
        return collection != null ? collection : Collections.<String>emptyList();
	}
	
	public final Collection<String> getBeforeIds(String id){
		if(mMapBeforeIds == null){
			return Collections.emptyList();
		}
		Collection<String> collection = mMapBeforeIds.getCollection(id);
		return collection != null ? collection : Collections.<String>emptyList();
	}
	
	/**
	 * During a load the adapter goes to the most recently started builder, not to the one passed
	 * in; with no load running and a null listener it is dropped.
	 */
	public void addAdapterToSection(BaseAdapter adapter,FieldsBuilder listener){
		if(mBuildingListener.size() > 0){
			WUtils.getLastItem(mBuildingListener).addAdapterToSection(adapter);
		}else if(listener != null){
			listener.addAdapterToSection(adapter);
		}
	}
	
	/**
	 * Does nothing until a default builder is set.
	 */
	public void loadCustomFields(List<CustomFields> listCustomFields){
		if(mCustomFieldsListener != null){
			internalLoadCustomFields(listCustomFields, mCustomFieldsListener);	
		}
	}
	
	public void loadCustomFields(List<CustomFields> listCustomFields,FieldsBuilder listener){
		internalLoadCustomFields(listCustomFields,listener);
	}
	
	private void internalLoadCustomFields(List<CustomFields> listCustomFields,FieldsBuilder listener){
		int hash = listener.hashCode();
		// SparseIntArray.get returns 0 for a missing key, so any recorded hash returns at once; a
		// second load of the same builder does nothing, even with another list.
		if(mMapLoadedListener.get(hash) == 0){
			mMapLoadedListener.put(hash, hash);
		}else{
			return;
		}
		mBuildingListener.add(listener);
		// finally pops the builder even if building throws, so adapters are not routed to a
		// finished builder.
		try{
			if(WUtils.isCollectionEmpty(listCustomFields)){
				listener.buildFieldsItems(this);
			}else{
				listener.buildTopFieldsItems(this, listCustomFields);
				for(CustomFields cf : listCustomFields){
					if(cf.is_use){
						// Example: for a used system field named B with the before id A and the
						// relation id C, onAddSystemFields is called for A with isAfter true, for
						// B with false, then for C with true.
						for(String id : getBeforeIds(cf.name)){
							buildCustomFields(cf, id, true, listener);
						}
						buildCustomFields(cf, cf.name, false, listener);
						for(String id : getRelationIds(cf.name)){
							buildCustomFields(cf, id, true, listener);
						}
					}else{
						listener.onCustomFieldsUnuse(this, cf,cf.name);
					}
				}
				listener.buildBottomFieldsItems(listCustomFields);
			}
		}finally{
			mBuildingListener.remove(listener);
		}
	}

	/**
	 * System fields receive the id being built; custom fields always receive cf.name, whatever the
	 * id.
	 */
	private void buildCustomFields(CustomFields cf,String id,boolean isAfter,FieldsBuilder listener){
		if(cf.is_system){
			listener.onAddSystemFields(this,cf,id,isAfter);
		}else if(mLoadCustomFields){
			listener.onAddCustomFields(this,cf,cf.name);
		}
	}
	
	/**
	 * Only the three abstract callbacks must be written; every other method is a no-op, and
	 * getAllFieldsItem returns null.
	 */
	public static abstract class FieldsBuilder{
		
		public void buildFieldsItems(FieldsBuildHandler helper){}
		
		public List<FieldsItem> getAllFieldsItem(){
			return null;
		}
		
		public void addWaitBuildFieldsItem(FieldsItem item){}
		
		public void addWaitBuildFieldsItemBottom(FieldsItem item){}
		
		public void topWaitBuildFieldsItem(){}
		
		public abstract void onAddCustomFields(FieldsBuildHandler helper,
	            CustomFields cf,String id);
		
		public void onCustomFieldsUnuse(FieldsBuildHandler helper,
	            CustomFields cf,String id){}
		
		public abstract void onAddSystemFields(FieldsBuildHandler helper,
	            CustomFields cf,String id,boolean isAfter);
	    
		public void addAdapterToSection(BaseAdapter adapter){}
		
		public void buildTopFieldsItems(FieldsBuildHandler helper,List<CustomFields> listCustomFields){}
		
		public void buildBottomFieldsItems(List<CustomFields> listCustomFields){}
		
		public abstract InfoItemAdapter createInfoItemAdapter();
		
	}
}
