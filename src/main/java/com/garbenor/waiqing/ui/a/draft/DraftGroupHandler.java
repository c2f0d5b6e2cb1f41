/*
 * Stores drafts in groups: all drafts of one group id live inside a single DraftGroup row of the
 * given table, each under a child key derived from the item class. Save and delete run on a
 * background thread as read, modify and write of that row, then fire Notify_DraftGroupChanged with
 * the group, the key and the fun id. readDrafts runs on the calling thread and returns only the
 * child named by setListDraftId.
 */
package com.garbenor.waiqing.ui.a.draft;

import android.text.TextUtils;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.db.XDB;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.fun.BaseItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DraftGroupHandler implements DraftHandler{

	private String mGroupId;
	private String mGroupTableName;
	private String mFunId;
	/**
	 * Child key that readDrafts looks up; while unset, readDrafts returns null.
	 */
	private String mListDraftId;
	
	public DraftGroupHandler(String funId,String groupId,String groupTableName){
		mFunId = funId;
		mGroupId = groupId;
		mGroupTableName = groupTableName;
	}
	
	/**
	 * Returns this so it can be chained onto the constructor.
	 */
	public DraftGroupHandler setListDraftId(String id){
		mListDraftId = id;
		return this;
	}
	
	@Override
	public void saveDraft(final Class<? extends BaseItem> draftClass, final String buildingDraftId, final HashMap<String, String> values) {
		WQApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				DraftGroup group = (DraftGroup) XDB.getInstance().readById(mGroupTableName, mGroupId, true);
				if(group == null){
					// A missing row starts a new group that updateOrInsert then stores.
					group = new DraftGroup(mGroupId);
				}
				String key = DraftGroup.getChildDraftId(draftClass);
				// buildingDraftId becomes the Draft's id inside the group, and the child key comes
				// from the class alone.
				Draft draft = new Draft(buildingDraftId, values);
				group.addDraft(key, draft);
				XDB.getInstance().updateOrInsert(mGroupTableName, group);
				AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_DraftGroupChanged, group,key,mFunId);
			}
		});
	}

	public void deleteGroup(){
		WQApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				// Unlike deleteDraft, this fires no change event, so listeners are not told the
				// group is gone.
				DraftGroup group = (DraftGroup) XDB.getInstance().readById(mGroupTableName, mGroupId , true);
				if(group != null){
					group.delete();
					XDB.getInstance().delete(mGroupTableName, mGroupId);
				}
			}
		});
	}
	
	@Override
	public void deleteDraft(final Class<? extends BaseItem> draftClass, final String buildingDraftId) {
		WQApplication.runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				DraftGroup group = (DraftGroup) XDB.getInstance().readById(mGroupTableName, mGroupId, true);
				if(group != null){
					String key = DraftGroup.getChildDraftId(draftClass);
					group.removeDraft(key);
					// Removing the last child deletes the whole row; otherwise the row is
					// rewritten. Either way the event carries the group, so a count of 0 tells
					// listeners no draft is left.
					if(group.getDraftCount() == 0){
						XDB.getInstance().delete(mGroupTableName, mGroupId, true);
					}else{
						XDB.getInstance().updateOrInsert(mGroupTableName, group, true);
					}
					AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_DraftGroupChanged, group,key,mFunId);
				}
			}
		});
	}

	@Override
	public <T extends BaseItem> List<T> readDrafts(Class<T> cls) {
		if(!TextUtils.isEmpty(mListDraftId)){
			DraftGroup group = (DraftGroup) XDB.getInstance().readById(mGroupTableName, mGroupId, true);
			if(group != null){
				Draft draft = group.getDraft(mListDraftId);
				if(draft != null){
					List<T> list = new ArrayList<T>();
					list.add((T) draft.toItem(cls));
					return list;
				}
			}
		}
		return null;
	}

}
