package com.garbenor.adapter;

import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * An adapter that animates the row added at or removed from a position. Adapters pass the call on
 * to the AnimatableAdapter set on them (usually the wrapper that the list shows).
 */
public interface AnimatableAdapter extends ListAdapter {

	public void playAddAnimation(int pos, BaseAdapter adapter);

	public void playRemoveAnimation(int pos, BaseAdapter adapter);

	public void setAnimatableAdapter(AnimatableAdapter adapter);

	public void setAbsListView(AbsListView listView);
}
