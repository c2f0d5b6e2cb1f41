package com.garbenor.common;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;

/**
 * When the delete event it is registered for succeeds, removes the item whose id is the event's
 * String param from the adapter.
 */
public class DeleteItemActivityEventHandler implements BaseActivity.ActivityEventHandler {

	private final SetBaseAdapter<?> mAdapter;

	public DeleteItemActivityEventHandler(SetBaseAdapter<?> adapter) {
		mAdapter = adapter;
	}

	@Override
	public void onHandleEventEnd(Event event, BaseActivity activity) {
		if (event.isSuccess()) {
			String id = event.findParam(String.class);
			if (id != null) {
				mAdapter.removeItemById(id);
			}
		}
	}
}
