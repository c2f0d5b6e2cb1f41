/*
 * Refreshes a list adapter on every selection change, so its rows are drawn again with their
 * current selected state.
 */
package com.garbenor.common.choose;

import android.widget.BaseAdapter;

/**
 * Redraws the adapter whenever the selection changes.
 */
public class NotifyAdapterSelectObserver<E> implements Selectable.SelectObserver<E> {

	private final BaseAdapter mAdapter;

	public NotifyAdapterSelectObserver(BaseAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public void onSelectChanged(Selectable<E> selectable) {
		mAdapter.notifyDataSetChanged();
	}
}
