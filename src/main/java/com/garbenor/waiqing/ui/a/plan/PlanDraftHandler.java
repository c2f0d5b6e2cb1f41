package com.garbenor.waiqing.ui.a.plan;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.db.XDB;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.fun.BaseItem;
import com.garbenor.waiqing.ui.a.draft.Draft;
import com.garbenor.waiqing.ui.a.draft.DraftHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Drafts of the records filled for a planned client: one table per function
 * (getSimpleTableName), one draft per planned client, kept under its plan_cli_id so that a plan's
 * list can mark the clients that have one (Notify_AddPlanDraft / Notify_DeletePlanDraft carry
 * that id); with no planned client (null) a draft is kept under its own id.
 */
public class PlanDraftHandler implements DraftHandler {

	private final String mTableName;

	private final String mPlanCliId;

	public PlanDraftHandler(String tableName, String planCliId) {
		mTableName = tableName;
		mPlanCliId = planCliId;
	}

	public static String getSimpleTableName(String funId) {
		return "plan_draft_" + funId;
	}

	@Override
	public void saveDraft(Class<? extends BaseItem> draftClass, String buildingDraftId, HashMap<String, String> values) {
		Draft<BaseItem> draft = new Draft<BaseItem>(mPlanCliId == null ? buildingDraftId : mPlanCliId, values);
		XDB.getInstance().updateOrInsert(mTableName, draft, true);
		AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_AddPlanDraft, draftClass, mPlanCliId);
	}

	@Override
	public void deleteDraft(Class<? extends BaseItem> draftClass, String buildingDraftId) {
		XDB.getInstance().delete(mTableName, mPlanCliId == null ? buildingDraftId : mPlanCliId, true);
		AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_DeletePlanDraft, draftClass, mPlanCliId);
	}

	/**
	 * The draft of this planned client as an item of cls, or null.
	 */
	@SuppressWarnings("unchecked")
	public <T extends BaseItem> T readDraft(Class<T> cls) {
		Draft<T> draft = (Draft<T>) XDB.getInstance().readById(mTableName, mPlanCliId, true);
		return draft == null ? null : draft.toItem(cls);
	}

	@Override
	public <T extends BaseItem> List<T> readDrafts(Class<T> cls) {
		List<T> items = new ArrayList<T>();
		List<Draft<T>> drafts = XDB.getInstance().readAll(mTableName, true);
		for (Draft<T> draft : drafts) {
			T item = draft.toItem(cls);
			if (item != null) {
				items.add(item);
			}
		}
		return items;
	}
}
