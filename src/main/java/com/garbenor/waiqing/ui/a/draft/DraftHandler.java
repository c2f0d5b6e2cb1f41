package com.garbenor.waiqing.ui.a.draft;

import com.garbenor.waiqing.activity.fun.BaseItem;

import java.util.HashMap;
import java.util.List;

/**
 * Where the drafts of a form are kept: saved as the values the form would send, read back as
 * records of the draft class.
 */
public interface DraftHandler {
	public void saveDraft(Class<? extends BaseItem> draftClass,String buildingDraftId,HashMap<String, String> values);
	
	public void deleteDraft(Class<? extends BaseItem> draftClass,String buildingDraftId);
	
	public <T extends BaseItem> List<T> readDrafts(Class<T> cls);
}
