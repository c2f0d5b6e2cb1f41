package com.garbenor.waiqing.ui.workreport.monthly;

import com.garbenor.waiqing.activity.fun.BaseItem;

/**
 * A 月报 (work report) kept as a draft: the draft upgrade (DraftUpgradeManager) moves the old
 * version's MonthlyDraft and MonthlyItem drafts to it.
 */
public class Monthly extends BaseItem {

	private static final long serialVersionUID = 1L;

	public Monthly(String id) {
		super(id);
	}
}
