package com.garbenor.waiqing.ui.workreport.weekly;

import com.garbenor.waiqing.activity.fun.BaseItem;

/**
 * A weekly work report (its values as the record's properties); its drafts are kept under this class
 * (DraftUpgradeManager moves the older draft tables to it).
 */
public class Weekly extends BaseItem {

	private static final long serialVersionUID = 1L;

	public Weekly(String id) {
		super(id);
	}
}
