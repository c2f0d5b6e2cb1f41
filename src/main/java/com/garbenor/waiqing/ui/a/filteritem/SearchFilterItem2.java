package com.garbenor.waiqing.ui.a.filteritem;

import com.garbenor.waiqing.utils.WUtils;

/**
 * A search box of the find screen: the typed text, sent under the item's id; its row shows the
 * hint until something is typed.
 */
public class SearchFilterItem2 extends InputFilterItem{

	public SearchFilterItem2(String id, int hintId) {
		super(id, WUtils.getString(hintId));
		setSelectItemName(WUtils.getString(hintId));
	}
}
