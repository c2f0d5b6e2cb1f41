package com.garbenor.waiqing.ui.workreport.daily;

import com.garbenor.waiqing.activity.fun.BaseItem;

/**
 * A 日报 (work report) kept as a draft: the draft upgrade (DraftUpgradeManager) moves the old
 * version's DailyDraft and DailyItem drafts to it.
 */
public class Daily extends BaseItem {

	private static final long serialVersionUID = 1L;

	public Daily(String id) {
		super(id);
	}
}
