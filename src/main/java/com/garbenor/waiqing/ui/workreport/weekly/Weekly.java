package com.garbenor.waiqing.ui.workreport.weekly;

import com.garbenor.waiqing.activity.fun.BaseItem;

/**
 * A 周报 (work report) kept as a draft: the draft upgrade (DraftUpgradeManager) moves the old
 * version's WeeklyDraft and WeeklyItem drafts to it.
 */
public class Weekly extends BaseItem {

	private static final long serialVersionUID = 1L;

	public Weekly(String id) {
		super(id);
	}
}
