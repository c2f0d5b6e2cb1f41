package com.garbenor.common.pulltorefresh;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;

/**
 * When the add or edit event it is registered for succeeds, puts the item it returned (of the
 * item class) into the adapter: in place of the equal item, or else at the top.
 */
public class AddOrModifyActivityEventHandler<T> implements BaseActivity.ActivityEventHandler {

	private final SetBaseAdapter<T> mAdapter;
	private final Class<T> mItemClass;

	public AddOrModifyActivityEventHandler(SetBaseAdapter<T> adapter, Class<T> itemClass) {
		mAdapter = adapter;
		mItemClass = itemClass;
	}

	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		if (event.isSuccess()) {
			T item = event.findReturnParam(mItemClass);
			if (item != null) {
				mAdapter.updateOrInsertItem(0, item);
			}
		}
	}
}
