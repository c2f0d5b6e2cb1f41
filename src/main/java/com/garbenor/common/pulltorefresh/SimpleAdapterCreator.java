/*
 * Hands a PullToRefreshPlugin the one content adapter given at construction; the plugin wraps it
 * in an endless adapter made with the stored context, and there is no animation adapter.
 */
package com.garbenor.common.pulltorefresh;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.garbenor.adapter.AnimatableAdapter;
import com.garbenor.core.XEndlessAdapter;

/**
 * Gives the one adapter it was made with, wrapped in a plain XEndlessAdapter, without animation.
 */
public class SimpleAdapterCreator implements AdapterCreator {

	private final Context mContext;
	private final ListAdapter mAdapter;

	public SimpleAdapterCreator(Context context, ListAdapter adapter) {
		mContext = context;
		mAdapter = adapter;
	}

	@Override
	public ListAdapter onCreateAdapter() {
		return mAdapter;
	}

	@Override
	public XEndlessAdapter onCreateEndlessAdapter(ListAdapter adapter) {
		// adapter is what the plugin passes after the activity's AdapterCreatorPlugins have
		// wrapped it, so it may differ from mAdapter.
		return new XEndlessAdapter(mContext, adapter);
	}

	@Override
	public AnimatableAdapter onCreateAnimationAdapter(BaseAdapter adapter) {
		// null makes resetAdapter put the endless adapter on the list.
		return null;
	}
}
