package com.garbenor.waiqing.ui;

import com.garbenor.adapter.Hideable;
import com.garbenor.adapter.SetBaseAdapter;

/**
 * Shows a Hideable (a section header) while the observed adapter has items and hides it while it
 * has none.
 */
public class HideableItemObserver implements SetBaseAdapter.ItemObserver{

	private Hideable mHideable;
	
	public HideableItemObserver(Hideable hideable){
		mHideable = hideable;
	}
	
	@Override
	public void onItemCountChanged(SetBaseAdapter<?> adapter) {
		mHideable.setIsShow(adapter.getCount() > 0);
	}
}
