package com.garbenor.waiqing.ui.a.filteritem;

import android.os.Bundle;

import com.garbenor.waiqing.activity.EditActivity;

/**
 * A filter by text typed on the edit screen; the text is sent under the item's id and shown on
 * its row.
 */
public class InputFilterItem extends SimpleFilterItem{

	public InputFilterItem(String id, String name) {
		super(id, name);
		setLaunchClass(EditActivity.class);
	}
	
	@Override
	public void onInitLaunchBundle(Bundle bundle) {
		bundle.putSerializable("data", getCurrentFilterData());
	}
}
