package com.garbenor.waiqing.ui.workreport.monthly;

import com.garbenor.waiqing.activity.fun.BaseItem;

/**
 * A monthly work report (its values as the record's properties); its drafts are kept under this class
 * (DraftUpgradeManager moves the older draft tables to it).
 */
public class Monthly extends BaseItem {

	private static final long serialVersionUID = 1L;

	public Monthly(String id) {
		super(id);
	}
}
