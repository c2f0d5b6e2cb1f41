package com.garbenor.waiqing.ui.workreport.daily;

import com.garbenor.waiqing.activity.fun.BaseItem;

/**
 * A daily work report (its values as the record's properties); its drafts are kept under this class
 * (DraftUpgradeManager moves the older draft tables to it).
 */
public class Daily extends BaseItem {

	private static final long serialVersionUID = 1L;

	public Daily(String id) {
		super(id);
	}
}
