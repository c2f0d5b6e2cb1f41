package com.garbenor.waiqing.ui.a.draft;

import com.garbenor.core.IDObject;

import java.util.LinkedHashMap;

/**
 * The drafts of one visit (or plan day) kept together: at most one draft a kind of report, under
 * the key of its class (getChildDraftId).
 */
public class DraftGroup extends IDObject{
	
	private static final long serialVersionUID = 1L;
	
	private LinkedHashMap<String, Draft<?>> mMapKeyToDraft = new LinkedHashMap<String, Draft<?>>();

	public DraftGroup(String id) {
		super(id);
	}
	
	/**
	 * The key of the drafts of a record class in a group.
	 */
	public static String getChildDraftId(Class<?> draftClass){
		return draftClass.getName();
	}
	
	public void addDraft(String key,Draft<?> draft){
		mMapKeyToDraft.put(key, draft);
	}
	
	public void removeDraft(String key){
		mMapKeyToDraft.remove(key);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends com.garbenor.waiqing.activity.fun.BaseItem> Draft<T> getDraft(String key){
		return (Draft<T>)mMapKeyToDraft.get(key);
	}
	
	public int getDraftCount(){
		return mMapKeyToDraft.size();
	}
	
	/**
	 * Drops every draft of the group.
	 */
	public void delete(){
		mMapKeyToDraft.clear();
	}
}
