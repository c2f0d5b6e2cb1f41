package com.garbenor.common.pulltorefresh;

import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.garbenor.adapter.AnimatableAdapter;
import com.garbenor.core.XEndlessAdapter;

/**
 * Makes the adapters of a PullToRefreshPlugin's list: the content adapter, the endless adapter
 * that wraps it (a loading row that asks for the next page), and optionally an animation adapter
 * (null for none).
 */
public interface AdapterCreator {

	public ListAdapter onCreateAdapter();

	public XEndlessAdapter onCreateEndlessAdapter(ListAdapter adapter);

	public AnimatableAdapter onCreateAnimationAdapter(BaseAdapter adapter);
}
