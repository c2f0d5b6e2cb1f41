/*
 * Stores drafts through XDB, keyed by the draft id, with one table per record class. After each
 * write it runs the add or delete notification on the calling thread. Reading turns each stored
 * row back into a record of the asked class.
 */
package com.garbenor.waiqing.ui.a.draft;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.db.XDB;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.fun.BaseItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps each draft as one row of its class's draft table (DraftManager.getTableName) and tells
 * the lists (Notify_AddDraft / Notify_DeleteDraft).
 */
public class DraftSimpleHandler implements DraftHandler{
	
	public DraftSimpleHandler(){
	}
	
	public DraftSimpleHandler(String funId){
	}

	@Override
	public void saveDraft(Class<? extends BaseItem> draftClass, String buildingDraftId,
			HashMap<String, String> values) {
		Draft<BaseItem> draft = new Draft<BaseItem>(buildingDraftId, values);
		// Same id, same row: saving a draft again replaces it.
		XDB.getInstance().updateOrInsert(DraftManager.getTableName(draftClass), draft, true);
		AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_AddDraft, 
				toItem(draft, draftClass));
	}

	@Override
	public void deleteDraft(Class<? extends BaseItem> draftClass, String buildingDraftId) {
		XDB.getInstance().delete(DraftManager.getTableName(draftClass), buildingDraftId, true);
		// The delete notice carries only the id, not a record.
		AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_DeleteDraft, buildingDraftId);
	}

	@Override
	public <T extends BaseItem> List<T> readDrafts(Class<T> cls) {
		List<T> items = new ArrayList<T>();
		List<Draft<T>> drafts = XDB.getInstance().readAll(DraftManager.getTableName(cls), true);
		for(Draft<T> draft : drafts){
			T item = draft.toItem(cls);
			// Rows that cannot be built into a record are skipped.
			if(item != null){
				items.add(item);
			}
		}
		return items;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static BaseItem toItem(Draft draft,Class<? extends BaseItem> cls){
		return draft.toItem(cls);
	}
}
